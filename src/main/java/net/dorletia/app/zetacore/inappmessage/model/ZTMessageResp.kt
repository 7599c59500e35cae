/*
 * Parses the server's JSON reply into a bsin and a list of in-app messages. Missing keys fall back
 * to empty values, but the top-level text must be valid JSON or the JSONObject constructor throws.
 */
package net.dorletia.app.zetacore.inappmessage.model

import org.json.JSONObject

internal data class ZTMessageResp(
    val bsin: String,
    val inAppMessages: List<ZTInAppDataModel>
) {
    companion object {
        fun fromJson(json: String): ZTMessageResp {
            val jsonObj = JSONObject(json)
            val bsin = jsonObj.optString("bsin", "")
            val messagesArray = jsonObj.optJSONArray("mobile_inapp_messages")
            val inAppMessages = mutableListOf<ZTInAppDataModel>()
            // A missing "mobile_inapp_messages" array leaves the list empty. Entries that are not
            // objects are skipped, so the list can be shorter than the array.
            messagesArray?.let { array ->
                for (i in 0 until array.length()) {
                    val messageObj = array.optJSONObject(i) ?: continue
                    val messageUid = messageObj.optString("message_uid", "")
                    val messageContentObj = messageObj.optJSONObject("message_content")
                    // messageContentObj is null when "message_content" is absent. If fromJson then
                    // gives null content, toMessageEntity later returns null for that message.
                    val messageContent = ZTInAppMessageContent.fromJson(messageContentObj)
                    inAppMessages.add(
                        ZTInAppDataModel(
                            messageUid = messageUid,
                            content = messageContent
                        )
                    )
                }
            }
            return ZTMessageResp(
                bsin = bsin,
                inAppMessages = inAppMessages
            )
        }
    }
}
