/*
 * Operation type strings; CUSTOM_EVENT has the same value as ZTEventName.CUSTOM_EVENT.
 */
package net.dorletia.app.zetacore.constants

internal object ZTDBConstants {
    // Operation type
    const val CUSTOM_EVENT = "custom_event"
    const val OP_DEVICE_UPDATE = "device_update"
    const val OP_CLEAR_TAG = "session_clear"
    const val OP_USER_UPDATE = "user_update"
}
