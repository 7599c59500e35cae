/*
 * Holds the SDK setup values and converts them to and from a JSONObject, with both enums stored by
 * name so fromJson can rebuild them with valueOf and fromString.
 */
package net.dorletia.app.zetacore

import net.dorletia.app.zetacore.common.ZTAppEnvironment
import net.dorletia.app.zetacore.network.ZTModel
import net.dorletia.app.zetacore.network.ZTRegion
import org.json.JSONObject

data class ZTConfig(
    val clientSecret: String? = null,
    val clientSiteId: String,
    val optIn: Boolean,
    val region: ZTRegion,
    val appEnvironment: ZTAppEnvironment = ZTAppEnvironment.PRODUCTION,
    val isLoggingEnabled: Boolean = false
): ZTModel {
    override fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        // A null clientSecret leaves the key out, because org.json removes a key that is put with
        // null; fromJson then reads it back as an empty string, not null.
        jsonObject.put("clientSecret", clientSecret)
        jsonObject.put("clientSiteId", clientSiteId)
        jsonObject.put("optIn", optIn)
        jsonObject.put("region", region.name)
        jsonObject.put("isLoggingEnabled", isLoggingEnabled)
        jsonObject.put("appEnvironment", appEnvironment.name)
        return jsonObject
    }

    companion object {
        /**
         * A missing clientSiteId, optIn or isLoggingEnabled key, a non-boolean flag or an unknown
         * region name throws inside the try and yields null instead of a partial config.
         */
        fun fromJson(jsonObject: JSONObject): ZTConfig? {
            return try {
                // If appEnvironment is absent, it falls back to the PRODUCTION name, so JSON
                // without that key still parses.
                ZTConfig(
                    clientSecret = jsonObject.optString("clientSecret", ""),
                    clientSiteId = jsonObject.getString("clientSiteId"),
                    optIn = jsonObject.getBoolean("optIn"),
                    region = ZTRegion.valueOf(jsonObject.getString("region")),
                    isLoggingEnabled = jsonObject.getBoolean("isLoggingEnabled"),
                    appEnvironment = ZTAppEnvironment.fromString(
                        jsonObject.optString(
                            "appEnvironment",
                            ZTAppEnvironment.PRODUCTION.name
                        )
                    ),
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
