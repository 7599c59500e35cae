/*
 * Converts in-app message template content between a ZTModel object and JSON: toJson writes each
 * component and action through their own toJson, and fromJson rebuilds them, choosing each
 * component's class by its type field. Missing or empty keys fall back to empty strings, lists or
 * maps, so a null input yields empty content.
 */
package net.dorletia.app.zetacore.inappmessage.model

import net.dorletia.app.zetacore.network.ZTModel
import org.json.JSONArray
import org.json.JSONObject

data class ZTInAppMessageContent(
    val expireDate: String,
    val templateId: String,
    val components: List<ZTUIComponent>,
    val actions: List<ZTUiAction> = emptyList(),
    val additionalValues: Map<String, Any> = emptyMap()
) : ZTModel {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("expiration_date", expireDate)
        put("template_id", templateId)
        put("template_component", components.map { it.toJson() })
        put("template_actions", actions.map { it.toJson() })
        put("additional_values", JSONObject().also { values ->
            additionalValues.forEach { (key, value) -> values.put(key, value) }
        })
    }

    companion object {
        /**
         * additional_values is copied only when it is a JSON object, and each value is kept as
         * org.json returned it.
         */
        fun fromJson(json: JSONObject?): ZTInAppMessageContent {
            return ZTInAppMessageContent(
                expireDate = json?.optString("expiration_date", "") ?: "",
                templateId = json?.optString("template_id", "") ?: "",
                components = json?.optString("template_component", "")?.let { componentsStr ->
                    if (componentsStr.isEmpty()) emptyList()
                    else {
                        // The key is read as a string, so the array is parsed from its text; text
                        // that is not a JSON array makes this constructor throw JSONException.
                        // Entries that are not objects are dropped by mapNotNull.
                        val jsonArray = JSONArray(componentsStr)
                        (0 until jsonArray.length()).mapNotNull { i ->
                            jsonArray.optJSONObject(i)?.let { fromComponentJson(it) }
                        }
                    }
                } ?: emptyList(),
                actions = json?.optString("template_actions", "")?.let { actionsStr ->
                    if (actionsStr.isEmpty()) emptyList()
                    else {
                        // Each action object becomes a ZTUiAction from its type, android-onclick
                        // and android-url keys, and any absent key gives an empty string.
                        val jsonArray = JSONArray(actionsStr)
                        (0 until jsonArray.length()).mapNotNull { i ->
                            jsonArray.optJSONObject(i)?.let { action ->
                                ZTUiAction(
                                    action.optString("type", ""),
                                    action.optString("android-onclick", ""),
                                    action.optString("android-url", "")
                                )
                            }
                        }
                    }
                } ?: emptyList(),
                additionalValues = json?.optJSONObject("additional_values")?.let { valuesJson ->
                    mutableMapOf<String, Any>().also { map ->
                        valuesJson.keys().forEach { key -> map[key] = valuesJson.get(key) }
                    }
                } ?: emptyMap()
            )
        }

        /**
         * Label and image types map to their own classes; any other type, including an empty one,
         * becomes a ZTGenericComponent holding every key, type among them, so
         * {"type":"button","text":"OK"} keeps both entries.
         */
        fun fromComponentJson(jsonComponentJSONObject: JSONObject): ZTUIComponent {
            val type = jsonComponentJSONObject.optString("type", "")
            return when (type) {
                "label" -> ZTUILabel(
                    jsonComponentJSONObject.optString("subtype", ""),
                    jsonComponentJSONObject.optString("text", "")
                )
                "image" -> ZTUIImage(
                    jsonComponentJSONObject.optString("android-url", "")
                )
                else -> ZTGenericComponent(
                    type = type,
                    data = hashMapOf<String, Any>().also { map ->
                        jsonComponentJSONObject.keys().forEach { key ->
                            map[key] = jsonComponentJSONObject.get(key)
                        }
                    }
                )
            }
        }
    }
}
