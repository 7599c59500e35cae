/*
 * Builds the request JSON that ties a subscriber's bsin and optional uid to the app instance id.
 * The id is written twice: once inside the subscriber's unique_client_ids array and once at the
 * top level.
 */
package net.dorletia.app.zetacore.user.model

import net.dorletia.app.zetacore.network.ZTModel
import org.json.JSONArray
import org.json.JSONObject

data class ZTBsinRequest (
    val userId: String? = null,
    val bsin: String = "",
    val appInstanceId: String
): ZTModel {
    override fun toJson(): JSONObject = JSONObject().apply {
        val subscriber = JSONObject()
        val uniqueClientIds = JSONArray()
        subscriber.put("bsin", bsin)
        // The uid key is left out entirely when userId is null.
        userId?.apply { subscriber.put("uid", userId) }
        uniqueClientIds.put(0, JSONObject().apply {
            this.put("name", "app_instance_id")
            this.put("value", appInstanceId)
        })
        subscriber.put("unique_client_ids", uniqueClientIds)
        this.put("subscriber", subscriber)
        this.put("app_instance_id", appInstanceId)
    }
}
