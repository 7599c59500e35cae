/*
 * Push message action values; MESSAGE_DELIVERED equals ZTInAppConstant.Values.MESSAGE_DELIVERED,
 * so both channels report delivery identically.
 */
package net.dorletia.app.zetacore.constants

object ZTEventValues {

    /// Push Notification event values
    const val MESSAGE_DELIVERED = "delivered"
    const val NOTIFICATION_TAP = "tapped"
    const val NOTIFICATION_DISMISS = "dismissed"
    const val MESSAGE_CLICK = "clicked"
    const val MESSAGE_OPENED = "opened"
}
