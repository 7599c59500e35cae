/*
 * Holds one tracked event and serializes it into the JSON sent over the network, with the
 * anonymous id nested under a subscriber object. Companion helpers check and fill that id in JSON
 * that is already serialized.
 */
package net.dorletia.app.zetacore.events.model

import net.dorletia.app.zetacore.common.ZTDeviceUtil
import net.dorletia.app.zetacore.network.ZTModel
import org.json.JSONObject

internal data class ZTEventData(
    val bsin: String,
    val eventName: String,
    val eventProperties: Map<String, Any>,
    val deviceProperties: Map<String, String>,
    val eventTime: Long
): ZTModel {

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("subscriber", JSONObject().apply { put("anon_id", bsin) })
            put("event", eventName)
            put("timestamp", ZTDeviceUtil.formatDateToIso(eventTime))

            // Event properties and device data share one properties object, so an event property
            // named zt_device_data is overwritten by the device map.
            val eventObject = JSONObject(eventProperties)
            eventObject.put("zt_device_data", JSONObject(deviceProperties))
            put("properties", eventObject)
        }
    }

    companion object {
        fun isBsinAvailable(jsonData: String): Boolean {
            with(JSONObject(jsonData)) {
                if (has("subscriber")) {
                    val subscriberObject = this.getJSONObject("subscriber")
                    // An id counts only if the key exists and its string is non-empty. Input with
                    // no subscriber object yields false.
                    return subscriberObject.has("anon_id") && subscriberObject.getString("anon_id").isNotEmpty()
                }
            }
            return false
        }

        fun fillTheBsin(jsonData: String, bsin: String): JSONObject {
            val mainJsonObject = JSONObject(jsonData)
            // The id is filled only when a subscriber object exists but lacks a usable id.
            // Otherwise the parsed JSON comes back unchanged.
            if (!isBsinAvailable(jsonData) && mainJsonObject.has("subscriber")) {
                with(mainJsonObject) {
                    val subscriberObject = this.getJSONObject("subscriber")
                    subscriberObject.put("anon_id", bsin)
                    put("subscriber", subscriberObject)
                }
            }
            return mainJsonObject
        }
    }
}
