package net.dorletia.app.zetacore.inappmessage.model

import org.json.JSONObject

/**
 * A generic template component, used as a fallback for unknown component types.
 */
data class ZTGenericComponent(
    override val type: String,
    val data: HashMap<String, Any>
) : ZTUIComponent(type) {

    /**
     * Keys in data are written after "type", so a "type" entry in data replaces the one put here.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("type", type)
        data.forEach { (k, v) -> json.put(k, v) }
        return json
    }
}
