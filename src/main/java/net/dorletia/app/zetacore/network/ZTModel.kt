package net.dorletia.app.zetacore.network

import org.json.JSONException
import org.json.JSONObject

/**
 *   A class needs to implement this interface if it wants to be able to send tracking event to backends
 *
 */
interface ZTModel {

    /**
     * Used for presenting the class in json format
     *
     * @return JsonObject which is a presentation of the class
     *
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject
}
