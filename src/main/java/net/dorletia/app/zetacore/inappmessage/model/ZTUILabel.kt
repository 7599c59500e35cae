package net.dorletia.app.zetacore.inappmessage.model

import org.json.JSONObject

/**
 * A UI component that combines a subtype and text
 * @param subtype: how this element strives to be styled
 * @param text to display
 */
data class ZTUILabel(
    val subtype: String,
    val text: String
) : ZTUIComponent(type = "label") {
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            // type is always "label", fixed by the ZTUIComponent constructor call.
            put("type", this@ZTUILabel.type)
            put("subtype", subtype)
            put("text", text)
        }
    }
}
