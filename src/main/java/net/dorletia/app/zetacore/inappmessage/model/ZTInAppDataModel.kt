/*
 * Pairs a message uid with its optional content as a ZTModel stored under message_uid and
 * message_content.
 */
package net.dorletia.app.zetacore.inappmessage.model

import net.dorletia.app.zetacore.network.ZTModel
import org.json.JSONObject

data class ZTInAppDataModel(
    val messageUid: String,
    val content: ZTInAppMessageContent?
) : ZTModel {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("message_uid", messageUid)
        put("message_content", content?.toJson())
    }

    companion object {
        /**
         * Never yields null content: a null or missing object still produces content with empty
         * fields.
         */
        fun fromJson(json: JSONObject?): ZTInAppDataModel {
            return ZTInAppDataModel(
                messageUid = json?.optString("message_uid", "") ?: "",
                content = ZTInAppMessageContent.fromJson(json?.optJSONObject("message_content"))
            )
        }
    }
}
