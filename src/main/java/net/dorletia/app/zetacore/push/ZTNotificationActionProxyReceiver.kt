/*
 * Handles a tapped notification action: it pulls the notification info from the intent and tracks
 * the event. If the client is not initialized yet, it first initializes it from stored
 * configuration. It then removes the notification when auto-cancel is on, and finally calls the
 * background action callback.
 */
package net.dorletia.app.zetacore.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.dorletia.app.zetacore.ZetaClient

class ZTNotificationActionProxyReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            // Returns early when the intent carries no notification info, so nothing is tracked,
            // removed or called back.
            val notificationInfo = ZTPush.getNotificationInfo(it) ?: return

            // Defaults to true when no configuration or channel is set.
            var autoCancel = ZTPush.notificationConfiguration?.notificationChannel?.autoCancel ?: true
            if (ZetaClient.isInitialized()) {
                ZTPush.trackEvent(notificationInfo)
            } else {
                context?.run {
                    // Tracking runs in the completion callback, so it waits for initialization to
                    // finish.
                    ZetaClient.initializeWithStoredConfiguration(this, onCompleted = {
                        ZTPush.trackEvent(notificationInfo)
                    })
                }
            }

            if (autoCancel) {
                context?.let {
                    ZTPush.removeNotification(it, notificationInfo.localNotificationId, notificationInfo.tag)
                }
            }

            ZTPush.onBackGroundActionCallBack?.invoke(notificationInfo)
        }
    }
}
