/*
 * Turns a stored message row into the in-app UI model by parsing its messageData JSON; a null
 * expiry becomes 0.
 */
package net.dorletia.app.zetacore.database

import net.dorletia.app.zetacore.inappmessage.ZTInAppUIMessage
import net.dorletia.app.zetacore.inappmessage.model.ZTInAppMessageContent
import org.json.JSONObject

internal fun ZTMessageEntity.toInAppMessage(): ZTInAppUIMessage {
    val data = JSONObject(messageData)
    val contentModel = ZTInAppMessageContent.fromJson(data)

    return ZTInAppUIMessage(messageId, expiry ?: 0, contentModel)
}
