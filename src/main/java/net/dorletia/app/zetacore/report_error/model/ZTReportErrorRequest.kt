/*
 * Serialises one error report as message_details from MessageDetails plus device_details built
 * from the device info map's string pairs.
 */
package net.dorletia.app.zetacore.report_error.model

import net.dorletia.app.zetacore.network.ZTModel
import org.json.JSONObject

data class ZTReportErrorRequest(
    val deviceInfo: HashMap<String, String>,
    val messageDetails: MessageDetails,
) : ZTModel {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("message_details", messageDetails.toJson())
        put("device_details", JSONObject(deviceInfo))
    }
}
