/*
 * Contract for a logger that can be switched on and off, whose log call defaults every argument
 * except message.
 */
package net.dorletia.app.zetacore.logger

import net.dorletia.app.zetacore.constants.ReportErrorPriority

interface ZTLogHandler {

    var isEnabled: Boolean

    fun log(
        level: ZTLogLevel = ZTLogLevel.DEBUG,
        tag: String = "ZetaClient",
        message: String,
        errorId: String = "",
        priority: ReportErrorPriority = ReportErrorPriority.CRITICAL
    )
}
