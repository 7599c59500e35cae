/*
 * Parses a JSON string into a bsin and uid pair, with bsin read from the "id" key. Malformed JSON
 * is logged as an error and yields null instead of throwing.
 */
package net.dorletia.app.zetacore.user.model

import net.dorletia.app.zetacore.logger.ZTLogLevel
import net.dorletia.app.zetacore.logger.ZTLogger
import org.json.JSONException
import org.json.JSONObject

data class ZTBsinResponse(
    val bsin: String,
    val uid: String
) {
    companion object {
        fun fromJson(json: String): ZTBsinResponse? {
            return try {
                val jsonObject = JSONObject(json)

                // getString throws JSONException when a key is missing or null, so an absent "id"
                // or "uid" also ends in the catch below.
                val bsin = jsonObject.getString("id")
                val uid = jsonObject.getString("uid")

                return ZTBsinResponse(bsin = bsin, uid = uid)
            } catch (e: JSONException) {
                ZTLogger.log(message = "ZTBsinResponse->Json format exception:$e, json:$json", level = ZTLogLevel.ERROR)
                null
            }
        }
    }
}
