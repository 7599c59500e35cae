package net.dorletia.app.zetacore.inappmessage.model

import net.dorletia.app.zetacore.network.ZTModel
import org.json.JSONObject

/**
 * Describes actions that a user can take on this UI element
 * @param androidOnClick custom field name used by inapp to identify the action type on android
 * @param androidUrl target url of the action
 */
data class ZTUiAction(
    val type: String?,
    val androidOnClick: String?,
    val androidUrl: String?
) : ZTModel {
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            // JSONObject.put with a null value removes the key, so null fields are left out of the
            // output rather than written as null.
            put("type", type)
            put("android-onclick", androidOnClick)
            put("android-url", androidUrl)
        }
    }
}
