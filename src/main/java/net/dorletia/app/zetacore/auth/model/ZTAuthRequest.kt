/*
 * Wraps a refresh key and turns it into a JSON object with that key as its only field.
 */
package net.dorletia.app.zetacore.auth.model

import net.dorletia.app.zetacore.network.ZTModel
import org.json.JSONObject

internal data class ZTAuthRequest(
    val authKey: String
): ZTModel {
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("refresh_token", authKey)
        }
    }
}
