/*
 * Scroll view that sizes itself to its content but caps the height at a share of the screen
 * height, set by orientation. Short messages fit exactly and long ones scroll.
 */
package net.dorletia.app.zetacore.inappmessage

import android.content.Context
import android.view.View
import android.widget.ScrollView
import net.dorletia.app.zetacore.constants.ZTInAppConstant

class ZTInAppMessageScrollerView(context: Context) : ScrollView(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no child, the content height counts as 0.
        val childContent = getChildAt(0)
        // The child is measured first at its full height, so its current content sets the cap.
        childContent?.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val childHeight = childContent?.measuredHeight ?: 0

        // 获取屏幕尺寸
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        // 竖屏时最大高度为屏幕高度的 80%，横屏时最大高度为屏幕高度的 70%
        val isPortrait = screenWidth <= screenHeight
        val maxHeight = (if (isPortrait) screenHeight * ZTInAppConstant.PORTRAIT_MAX_HEIGHT else screenHeight * ZTInAppConstant.LANDSCAPE_MAX_HEIGHT).toInt()

        // Takes the smaller of content height and cap; for example, 900 px of content under a 1600
        // px cap gives 900, and 2400 px gives 1600.
        val finalHeight = if (childHeight >= maxHeight) {
            maxHeight
        } else {
            childHeight
        }

        // 强制 ScrollView 按照动态计算的高度测量
        val finalHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.AT_MOST)

        super.onMeasure(widthMeasureSpec, finalHeightMeasureSpec)
    }
}
