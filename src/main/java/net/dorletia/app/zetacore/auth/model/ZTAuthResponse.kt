/*
 * Parses a JSON text reply into token, lifetime and type, or returns null when the text is
 * unusable.
 */
package net.dorletia.app.zetacore.auth.model

import net.dorletia.app.zetacore.logger.ZTLogLevel
import net.dorletia.app.zetacore.logger.ZTLogger
import org.json.JSONException
import org.json.JSONObject

internal data class ZTAuthResponse(
    val token: String,
    val expiresIn: Long,
    val tokenType: String
) {
    companion object {
        /**
         * Malformed text, a missing field or a non-numeric expires_in raises JSONException, which
         * is logged and turned into null, so callers must handle null.
         */
        fun fromJson(data: String): ZTAuthResponse? {
            return try {
                val jsonObject = JSONObject(data)
                // The token is read from id_token.
                val token = jsonObject.getString("id_token")
                val expiresIn = jsonObject.getLong("expires_in")
                val tokenType = jsonObject.getString("token_type")
                ZTAuthResponse(token, expiresIn, tokenType)
            } catch (e: JSONException) {
                ZTLogger.log(ZTLogLevel.ERROR, message = "Json format exception:$e")
                null
            }
        }
    }
}
