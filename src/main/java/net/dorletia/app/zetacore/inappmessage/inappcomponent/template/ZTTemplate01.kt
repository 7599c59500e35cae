/*
 * Builds the view for an in-app message: the constructor runs prepareTemplate, which creates a
 * scroller view, fills it with a vertical LinearLayout of text and image views ordered by the
 * config, and then fixes the scroller's height. That height is half the window height left after
 * the system bars. Taps on the container go to the TemplateCommunicator, and image views call
 * refreshLayout once their image is set. getTemplateView returns the finished scroller.
 */
package net.dorletia.app.zetacore.inappmessage.inappcomponent.template

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.util.DisplayMetrics
import android.view.ContextThemeWrapper
import android.view.Display
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import net.dorletia.app.zetacore.common.Utils
import net.dorletia.app.zetacore.common.ZTDeviceUtil
import net.dorletia.app.zetacore.inappmessage.ZTInAppMessageScrollerView
import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTDynamicImageView
import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTTemplateConfig
import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTTextView
import net.dorletia.app.zetacore.inappmessage.model.ZTInAppMessageContent
import net.dorletia.app.zetacore.inappmessage.model.ZTUIComponent
import net.dorletia.app.zetacore.inappmessage.model.ZTUIImage
import net.dorletia.app.zetacore.inappmessage.model.ZTUILabel

class ZTTemplate01(activity: Activity, config: ZTTemplateConfig, private val inAppMessageContent: ZTInAppMessageContent, private val templateCommunicator: TemplateCommunicator) {

    interface TemplateCommunicator {
        fun onClicked()
    }

    private var inAppMessageScrollerView: ZTInAppMessageScrollerView? = null

    init {
        prepareTemplate(config, activity)
    }

    fun getTemplateView() = inAppMessageScrollerView

    private fun prepareTemplate(templateConfig: ZTTemplateConfig, activity: Activity) {
        // The theme wrapper lets every child view, each created from scrollerView.context, pick up
        // the activity's theme.
        inAppMessageScrollerView = ZTInAppMessageScrollerView(ContextThemeWrapper(activity, activity.theme))

        setLinearContainer(inAppMessageContent, templateConfig)

        // Runs after setLinearContainer, so these params replace the WRAP_CONTENT/MATCH_PARENT
        // ones set there; e.g. 2240 px available gives a fixed height of 1120 px.
        val height = calculateAvailableHeight(activity) / 2
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            height
        )
        inAppMessageScrollerView?.layoutParams = params
    }

    @SuppressLint("NewApi")
    fun calculateAvailableHeight(activity: Activity): Int {
        // The version check goes through ZTDeviceUtil, so the NewApi suppression covers the API 30
        // window metrics calls in this branch.
        if (ZTDeviceUtil.getDeviceSdkVersion() >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insetsIgnoringVisibility = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            // System bars are subtracted even while hidden; e.g. bounds height 2400, top inset 100
            // and bottom inset 60 give 2240.
            return windowMetrics.bounds.height() - insetsIgnoringVisibility.top - insetsIgnoringVisibility.bottom
        } else {
            // Use default display metrics and fallback for compatibility with older versions
            val displayMetrics = DisplayMetrics()
            val display: Display = activity.windowManager.defaultDisplay
            display.getMetrics(displayMetrics)
            var screenHeight = displayMetrics.heightPixels

            // Account for status bar and navigation bar using WindowInsetsCompat
            val windowInsetsCompat = ViewCompat.getRootWindowInsets(activity.window.decorView)
            // Root insets are null while the decor view is not attached, and in that case the full
            // display height is returned.
            if (windowInsetsCompat != null) {
                val insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
                screenHeight -= (insets?.top ?: 0) + (insets?.bottom ?: 0)
            }

            return screenHeight
        }
    }

    fun setLinearContainer(
        content: ZTInAppMessageContent,
        config: ZTTemplateConfig
    ) {
        // Does nothing if the scroller is null; prepareTemplate sets it just before calling this.
        inAppMessageScrollerView?.let { scrollerView ->
            val linearLayout = LinearLayout(scrollerView.context)
            setLinearContainerComponent(linearLayout, content.components, config)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            scrollerView.layoutParams = params
            val padding: Int = Utils.dpToPx(config.layout.padding, scrollerView.context)
            // Padding goes on the left, right and bottom only, converted from dp so it scales with
            // screen density.
            linearLayout.setPadding(padding, 0, padding, padding)
            linearLayout.setOnClickListener {
                templateCommunicator.onClicked()
            }

            scrollerView.addView(linearLayout)
        }
    }

    private fun setLinearContainerComponent(
        linearLayout: LinearLayout,
        components: List<ZTUIComponent>,
        templateConfig: ZTTemplateConfig
    ) {
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // Order components as configured; types not in the order list go last
        val sortedComponents = components.sortedBy { component ->
            templateConfig.componentOrder.indexOf(component.type).takeIf { it >= 0 } ?: Int.MAX_VALUE
        }

        // sortedBy is stable, so unlisted types keep their relative order; e.g. with order image,
        // title, body, components typed title, video, image end up as image, title, video.
        val views = mutableListOf<View?>()
        // Labels whose subtype is neither title nor body, and any other component kind, map to
        // null and are skipped; a missing style key passes null to ZTTextView.
        sortedComponents.forEach { component ->
            val view = when (component) {
                is ZTUILabel -> when (component.subtype) {
                    "title" -> ZTTextView(linearLayout.context, component.text, templateConfig.zTTextStyles["title"])
                    "body" -> ZTTextView(linearLayout.context, component.text, templateConfig.zTTextStyles["body"])
                    else -> null
                }
                is ZTUIImage -> ZTDynamicImageView(
                    context = linearLayout.context,
                    imageUrl = component.url,
                    imageStyle = templateConfig.zTImageStyles,
                    onImageSet = ::refreshLayout
                )
                else -> null
            }
            view?.let { views.add(it) }
        }

        // Views are added only after all of them are built, in sorted order.
        views.forEach {
            linearLayout.addView(it)
        }
    }

    /**
     * Passed to each image view as onImageSet, so the scroller is laid out again once that image
     * is set.
     */
    fun refreshLayout() {
        inAppMessageScrollerView?.requestLayout()
    }
}
