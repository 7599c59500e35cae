package net.dorletia.app.zetacore.network

import org.json.JSONException
import org.json.JSONObject

/**
 *
 * class defining the standard  input for post requests to backend
 *
 */
sealed class ZTRequestBody(val content: String) {
    /**
     * content holds the re-serialized JSON; invalid jsonContent throws at construction.
     */
    data class Json @Throws(JSONException::class) constructor(val jsonContent: String) :
        ZTRequestBody(JSONObject(jsonContent).toString())
}
