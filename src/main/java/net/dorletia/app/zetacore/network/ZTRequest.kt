package net.dorletia.app.zetacore.network

import org.json.JSONObject

/**
 * This class is used to handle network request
 * [url] need to be passed for making the request
 *  [body] is the body that must be sent in the request
 *  [headers] is the hashmap of the headers that must be sent
 */
data class ZTRequest(
    val url: String,
    val method: ZTHttpMethod,
    val body: ZTRequestBody?,
    val headers: Map<String, String>,
    val redirect: Boolean = false,
) {

    /**
     * The body is written as its JSON text string and omitted when null, so fromJson restores
     * null.
     */
    fun toJson(): String {
        val json = JSONObject()
        json.put("url", url)
        json.put("method", method.name)
        if (body is ZTRequestBody.Json) {
            json.put("body", body.content)
        }
        json.put("headers", JSONObject(headers))
        json.put("redirect", redirect)
        return json.toString()
    }

    companion object {
        fun fromJson(content: String): ZTRequest {
            val json = JSONObject(content)
            val url = json.getString("url")

            // Throws IllegalArgumentException if the stored name matches no ZTHttpMethod constant.
            val method = ZTHttpMethod.valueOf(json.getString("method"))
            val bodyContent = if (json.has("body")) {
                json.getString("body")
            } else {
                null
            }

            // headers and redirect are required keys; a missing one throws JSONException.
            val headerJson = json.getJSONObject("headers")
            val headers: MutableMap<String, String> = mutableMapOf()
            for (key in headerJson.keys()) {
                headers[key] = headerJson.getString(key)
            }

            val redirect = json.getBoolean("redirect")

            // Building Json re-parses the stored text, so a malformed body throws JSONException.
            val body = if (bodyContent != null) ZTRequestBody.Json(bodyContent) else null
            return ZTRequest(url, method, body, headers, redirect)
        }
    }
}
