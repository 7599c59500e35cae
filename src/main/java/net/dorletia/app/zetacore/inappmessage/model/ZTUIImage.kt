package net.dorletia.app.zetacore.inappmessage.model

import org.json.JSONObject

/**
 * A UI component that appears as an image
 */
data class ZTUIImage(
    val url: String
) : ZTUIComponent(type = "image") {
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("type", this@ZTUIImage.type)
            // The url is serialized under the android-url key, not url.
            put("android-url", url)
        }
    }
}
