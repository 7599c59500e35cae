/*
 * Builds a full-width, wrap-height text view for a LinearLayout, and applies the given style in
 * the constructor when one is present. The style sets size, color, typeface, line height, margins,
 * padding and gravity, and the line height also lowers the top margin.
 */
package net.dorletia.app.zetacore.inappmessage.inappcomponent

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import net.dorletia.app.zetacore.common.Utils

class ZTTextView(context: Context, text: String, style: ZTTextStyle?) : AppCompatTextView(context) {
    init {
        setText(text)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // With a null style, only the text and the layout params are set.
        style?.let {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, style.fontSize)
            // Color.parseColor throws IllegalArgumentException if the string is not a recognized
            // color.
            setTextColor(Color.parseColor(style.color))
            // Weight defaults to 400, so null or 400 gives NORMAL and 500 or 600 gives BOLD.
            typeface = Typeface.create(style.fontFamily, if ((style.weight ?: 400) >= 500) { Typeface.BOLD } else { Typeface.NORMAL })

            // Extra line spacing so that each line takes the requested line height:
            // additional space = target line height - font size

            var additionalSpacing = 0
            style.lineHeight?.let {
                val targetLineHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    it,
                    context.resources.displayMetrics
                )

                val currentLineHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    style.fontSize,
                    context.resources.displayMetrics
                )

                // Both heights are in pixels, so lineHeight 24 with fontSize 16 adds the pixel
                // size of 8 sp between lines.
                val extraSpacing = targetLineHeight - currentLineHeight

                // The same difference as a whole number in sp units (24 - 16 = 8) is kept for the
                // top margin below.
                additionalSpacing = (it - style.fontSize).toInt()

                setLineSpacing(
                    extraSpacing,
                    1.0F
                )
            }
            style.ztMargin?.let { margin ->
                val layoutParams = layoutParams as? LinearLayout.LayoutParams
                // The cast succeeds because the init block set LinearLayout params, and each null
                // side becomes 0. With marginTop 20 and additionalSpacing 8, the top margin
                // becomes 12 dp converted to pixels.
                layoutParams?.setMargins(
                    margin.marginLeft?.let { Utils.dpToPx(it, context) } ?: 0, // Left margin in pixels
                    // TOP: Subtract the additionalSpacing from the top margin if the line height is set
                    (margin.marginTop?.minus(additionalSpacing))?.let { Utils.dpToPx(it, context) } ?: 0,
                    margin.marginRight?.let { Utils.dpToPx(it, context) } ?: 0, // Right margin in pixels
                    margin.marginBottom?.let { Utils.dpToPx(it, context) } ?: 0 // Bottom margin in pixels
                )
            }

            style.padding?.let { dp ->
                val px = Utils.dpToPx(dp, context)
                // One padding value is used on all four sides.
                setPadding(px, px, px, px)
            }

            style.textAlignment?.let {
                 // The integer is applied as gravity flags, not through the view's textAlignment
                 // property.
                 gravity = it
            }
        }
    }
}
