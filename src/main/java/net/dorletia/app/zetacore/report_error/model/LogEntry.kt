/*
 * Holds one log line paired with its index from a report-error response.
 */
package net.dorletia.app.zetacore.report_error.model

data class LogEntry(
    val index: Int,
    val log: String
)
