/*
 * Collects fixed values for push handling: a channel name, Google Play services details, the keys
 * read from a push payload, and media kind names. Nested objects keep payload keys apart from
 * media names, and every value is a compile-time constant.
 */
package net.dorletia.app.zetacore.push

object ZTPushConstants {
    const val CHANNEL_NAME = "push-notification"
    /**
     * Package name of Google Play services on the device.
     */
    const val GOOGLE_PLAY_SERVICE_PACKAGE = "com.google.android.gms"
    const val MINIMUM_GPS_VERSION = 16000000

    /**
     * Top-level payload keys, each prefixed with com.zmp.android, so they stay distinct from other
     * fields in the same message data.
     */
    object PayLoadKey {
        const val LOCAL_NOTIFICATION_ID = "com.zmp.android.push.LOCAL_ID"
        const val TITLE = "com.zmp.android.title"
        const val BODY = "com.zmp.android.body"
        const val EXTRA = "com.zmp.android.extra"
        const val CLICK_ACTION = "com.zmp.android.click_action"
        const val ICON = "com.zmp.android.icon"
        const val COUNT = "com.zmp.android.notification_count"
        const val IMAGE = "com.zmp.android.image"
        const val COLOR = "com.zmp.android.color"
        const val SOUND = "com.zmp.android.sound"
        const val TAG = "com.zmp.android.tag"
        const val PRIORITY = "com.zmp.android.notification_priority"
        const val VISIBILITY = "com.zmp.android.visibility"
        const val COLLAPSE = "com.zmp.android.collapse"
        const val DEEP_LINK = "com.zmp.android.deeplink"
        const val STICKY = "com.zmp.android.sticky"
        const val MESSAGE_ID = "com.zmp.android.message_id"
        const val ACTION_LIST = "com.zmp.android.actions"

        const val MEDIA_TYPE = "com.zmp.android.media_type"
        const val MEDIA_URL = "com.zmp.android.media_url"
        const val MEDIA_EXTENSION = "com.zmp.android.media_extension"

        /**
         * These keys have no com.zmp.android prefix, unlike those above, so only these exact bare
         * names match.
         */
        const val ACTION_NAME = "action_title"
        const val ACTION_DESCRIPTION = "action_description"
        const val ACTION_VALUE = "action_value"
        const val ACTION_ICON = "action_icon"
        const val ACTION_IS_FORE_GROUND = "action_is_foreground"
    }

    /**
     * Names of media kinds; unlike PayLoadKey entries, these are values rather than keys.
     */
    object NotificationMedia {
        const val  IMAGE = "image"
        const val  GIF = "gif"
        const val  AUDIO = "audio"
        const val  VIDEO = "video"
        const val  TEXT = "text"
    }
}
