/*
 * Key names used in event payloads for messages, in-app messages and links. MESSAGE_ID and
 * KEY_MESSAGE_ID are distinct keys, while CATEGORY_IS_FOREGROUND and DEEPLINK share strings with
 * ZTEventName.LOCATION_FOREGROUND and ZTInAppConstant.IN_APP_CLICK_TYPE_DEEPLINK.
 */
package net.dorletia.app.zetacore.constants

object ZTEventKeys {
    const val TIME_STAMP = "timestamp"
    // Message Keys
    const val MESSAGE_ID = "message_id"
    const val CATEGORY = "category"
    const val CATEGORY_IS_FOREGROUND = "is_foreground"
    const val CLICK_ACTION = "zt_click_action"
    const val URL = "url"
    const val MESSAGE_ACTION = "message_action"
    const val ACTION_IDENTIFIER = "action_identifier"
    const val KEY_CHANNEL = "channel"

    //In App Message
    const val KEY_MESSAGE_ID = "zt_message_id"
    const val ZT_INAPP_MESSAGE = "zt_inapp_message"

    // message url
    const val MESSAGE_URL = "message_url"
    // message url type
    const val MESSAGE_URL_TYPE = "message_url_type"
    const val DEEPLINK = "deeplink"
}
