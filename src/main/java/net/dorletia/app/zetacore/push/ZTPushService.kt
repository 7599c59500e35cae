/*
 * Receives Firebase Cloud Messaging callbacks: a new token goes to ZetaClient and is logged, and
 * each incoming message is logged and then handed to ZTPush.
 */
package net.dorletia.app.zetacore.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.logger.ZTLogger

internal class ZTPushService: FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Runs on each token refresh, so ZetaClient receives every new token.
        ZetaClient.updatePushToken(applicationContext, token)

        ZTLogger.log(message = "Push notification token:$token")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        ZTLogger.log(message = "Push Message:${message.data}")

        ZTPush.handleMessage(applicationContext, message)
    }
}
