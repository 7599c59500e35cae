/*
 * Builds the JSON request body that asks for in-app messages for one bsin across the given
 * channels.
 */
package net.dorletia.app.zetacore.inappmessage.model

import net.dorletia.app.zetacore.network.ZTModel

import org.json.JSONArray
import org.json.JSONObject

internal data class ZTMessageRequest(
    val bsin: String,
    val channelNames: List<String>
) : ZTModel {
    override fun toJson() = JSONObject().apply {
        // The result has the shape {"filter":{"bsin":…,"channels":[{"channel_name":…}]}}, and an
        // empty channelNames list sends an empty array.
        put("filter", JSONObject().apply {
            put("bsin", this@ZTMessageRequest.bsin)
            put(
                "channels",
                JSONArray().apply {
                    channelNames.forEach {
                        put(JSONObject().put("channel_name", it))
                    }
                }
            )
        })
    }
}
