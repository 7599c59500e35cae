/*
 * Parses the server's reply to a report batch into processed and unprocessed log entries. Both
 * arrays must be present. A missing key or a field of the wrong type raises JSONException, which
 * is logged and turned into a null result instead of a partial response.
 */
package net.dorletia.app.zetacore.report_error.model

import net.dorletia.app.zetacore.logger.ZTLogLevel
import net.dorletia.app.zetacore.logger.ZTLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class ZTReportErrorResponse(
    val processedLogs: List<LogEntry>,
    val unprocessedLogs: List<LogEntry>
) {
    companion object {
        fun fromJson(data: String): ZTReportErrorResponse? {
            return try {
                val json = JSONObject(data)

                ZTReportErrorResponse(
                    processedLogs = json.getJSONArray("processed_logs").toLogEntryList(),
                    unprocessedLogs = json.getJSONArray("unprocessed_logs").toLogEntryList()
                )
            } catch (e: JSONException) {
                ZTLogger.log(ZTLogLevel.ERROR, message = "Json format exception: $e")
                null
            }
        }
    }
}

/**
 * Builds the list in array order. Each element must be an object with an integer index and a
 * string log, otherwise getJSONObject, getInt or getString throws.
 */
fun JSONArray.toLogEntryList(): List<LogEntry> =
    List(length()) {
        getJSONObject(it).run {
            LogEntry(
                getInt("index"),
                getString("log")
            )
        }
    }
