package net.dorletia.app.zetacore.inappmessage.inappcomponent

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.common.Utils

/**
 * ImageView that loads imageUrl through ZetaClient.imageLoader. onImageSet runs on the UI thread
 * once the image is set, so the parent can lay itself out again.
 */
class ZTDynamicImageView(
    context: Context,
    imageUrl: String,
    imageStyle: ZTImageStyle,
    onImageSet: () -> Unit
) : ImageView(context) {
    init {
        layoutParams = LinearLayout.LayoutParams(
            imageStyle.width?.let { Utils.dpToPx(it, context) } ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            imageStyle.height?.let { Utils.dpToPx(it, context) } ?: ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            imageStyle.margin?.let { margin ->
                setMargins(
                    margin.marginLeft?.let { Utils.dpToPx(it, context) } ?: 0,
                    margin.marginTop?.let { Utils.dpToPx(it, context) } ?: 0,
                    margin.marginRight?.let { Utils.dpToPx(it, context) } ?: 0,
                    margin.marginBottom?.let { Utils.dpToPx(it, context) } ?: 0
                )
            }
        }

        imageStyle.padding?.let { dp ->
            val px = Utils.dpToPx(dp, context)
            setPadding(px, px, px, px)
        }

        imageStyle.cornerRadius?.let { dp ->
            background = GradientDrawable().apply { cornerRadius = Utils.dpToPx(dp, context).toFloat() }
            // Clips the image to the rounded background.
            clipToOutline = true
        }

        // The loader may call back off the UI thread, so the bitmap is set through post.
        ZetaClient.imageLoader.loadImage(
            url = imageUrl,
            onSuccess = { bitmap ->
                post {
                    setImageBitmap(bitmap)
                    onImageSet()
                }
            },
            onError = {}
        )
    }
}
