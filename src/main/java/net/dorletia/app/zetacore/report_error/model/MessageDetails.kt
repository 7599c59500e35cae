/*
 * Carries one error's identifiers, message, optional extra details and priority, and turns them
 * into the message_details JSON object nested inside each report request.
 */
package net.dorletia.app.zetacore.report_error.model

import org.json.JSONObject

data class MessageDetails(
    val errorId: String,
    val errorCode: String,
    val errorMessage: String,
    val additionDetails: Map<String, String>? = null,
    val priority: String,
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("error_id", errorId)
            put("error_code", errorCode)
            put("error_message", errorMessage)
            // When the map is null, put receives null, which leaves addition_details out of the
            // object instead of writing an empty one.
            put("addition_details", additionDetails?.let {
                JSONObject(it)
            })
            put("priority", priority)
        }
    }
}
