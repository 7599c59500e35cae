/*
 * Holds one notification action and parses it from a JSON string. When parsing fails it logs the
 * input and returns null instead of throwing. Being Parcelable, an instance can be passed between
 * Android components.
 */
package net.dorletia.app.zetacore.push

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import net.dorletia.app.zetacore.logger.ZTLogger
import org.json.JSONObject

@Parcelize
data class ZTNotificationActionData(
    val name: String,
    val icon: String?,
    val description: String?,
    val actionId: String,
    val isForeGround: Boolean
) : Parcelable {


    companion object {
        /**
         * action_title, action_value and action_is_foreground are required, and a missing or
         * mistyped one yields null. action_icon and action_description are optional and become
         * null when absent.
         */
        fun fromJson(data: String): ZTNotificationActionData? {
            var result: ZTNotificationActionData? = null
            try {
                val actionJson = JSONObject(data)
                val actionTitle = actionJson.getString("action_title")
                val actionId = actionJson.getString("action_value")
                val isForegound = actionJson.getBoolean("action_is_foreground")
                val icon = if (actionJson.has("action_icon")) actionJson.getString("action_icon") else null
                val actionDescription = if (actionJson.has("action_description")) actionJson.getString("action_description") else null
                // action_value becomes actionId, and icon comes before description in the
                // constructor order.
                result = ZTNotificationActionData(actionTitle, icon, actionDescription, actionId, isForegound)
            } catch (e: Exception) {
                ZTLogger.log(message = "Malformed notification action Json:${data}")

            }
            return result
        }
    }
}
