/*
 * Error priority levels, each carrying the lowercase string sent as priority.
 */
package net.dorletia.app.zetacore.constants

enum class ReportErrorPriority(val priority: String) {
    CRITICAL("critical"),
    HIGH("high"),
    MEDIUM("medium"),
    LOW("low")
}
