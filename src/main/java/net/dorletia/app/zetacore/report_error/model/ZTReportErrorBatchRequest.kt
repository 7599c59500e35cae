/*
 * Wraps several report requests into one payload, serialising each in list order into the
 * error_logs array; an empty list still sends an empty array.
 */
package net.dorletia.app.zetacore.report_error.model

import net.dorletia.app.zetacore.network.ZTModel
import org.json.JSONArray
import org.json.JSONObject

data class ZTReportErrorBatchRequest(
    val errorLogs: List<ZTReportErrorRequest>
) : ZTModel {

    override fun toJson(): JSONObject = JSONObject().apply {
        put("error_logs", JSONArray().also { root ->
            errorLogs.forEach { log ->
                root.put(log.toJson())
            }
        })
    }
}
