/*
 * String values for in-app button actions, link types and the channel name, plus numeric display
 * values.
 */
package net.dorletia.app.zetacore.constants

internal object ZTInAppConstant {
    /// Message Config Button Action
    const val IN_APP_ON_CLICK_WEB_VIEW = "webview"
    const val IN_APP_ON_CLICK_WEB_BROWSER = "webbrowser"

    const val IN_APP_CLICK_TYPE_WEBLINK = "weblink"
    const val IN_APP_CLICK_TYPE_DEEPLINK = "deeplink"

    // Channel Name
    const val CHANNEL_NAME = "mobile_inapp"

    /**
     * Holds the same delivered string as ZTEventValues.MESSAGE_DELIVERED.
     */
    object Values {
        const val MESSAGE_DELIVERED = "delivered"
    }

    // Height Values
    const val VALUE_16 = 16

    // Offset Values
    const val TRANSLATIONAL_Y_OFFSET = 1000f
    /**
     * These two are Double while the offset is Float and the others Int, so callers may need
     * conversions when mixing them.
     */
    const val LANDSCAPE_MAX_HEIGHT = 0.7
    const val PORTRAIT_MAX_HEIGHT = 0.8
    const val TIME_DURATION = 400
}
