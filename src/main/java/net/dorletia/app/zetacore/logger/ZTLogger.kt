package net.dorletia.app.zetacore.logger

import net.dorletia.app.zetacore.constants.ReportErrorPriority
import net.dorletia.app.zetacore.report_error.ZTReportErrorManager
import net.dorletia.app.zetacore.report_error.model.MessageDetails

/**
 * Logger class to be used for logging in app.
 *
 * This class:
 * - provides a method to log info, debug, error, verbose, and warning messages.
 * - provides method for logging critical messages
 */
object ZTLogger : ZTLogHandler {

    /**
     * Unset until init; logging with isEnabled true before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var logger: ZTLog
    private var ztReportError: ZTReportErrorManager? = null

    /**
     *
     * Enabling status of the logger
     */
    override var isEnabled: Boolean = false

    /**
     * Used for initializing the logger,
     * This method must be called before other logs from other methods are valid
     *
     * @param ztLog object of type [ZTLog] which handles logging, must be implemented by user
     * @param enabled boolean showing whether the logger is enabled or not
     * @param ztReportError optional manager that receives critical messages
     *
     */
    fun init(
        ztLog: ZTLog, enabled: Boolean, ztReportError: ZTReportErrorManager?
    ) {
        // Calling init again replaces all three values; passing null stops critical reporting.
        logger = ztLog
        isEnabled = enabled
        this.ztReportError = ztReportError
    }

    /**
     *     This method is used as a wrapper for the implemented logger by the user
     *
     * Critical messages are also reported to the error manager, even when the logger is disabled
     *
     * @param level the logger level of this message
     * @param tag the secondary string for logging
     * @param message the main string for logging
     * @param errorId the collection string for grouping of the logs
     * @param priority the important level of the error
     *
     * @return Unit
     *
     */
    override fun log(
        level: ZTLogLevel,
        tag: String,
        message: String,
        errorId: String,
        priority: ReportErrorPriority,
    ) {
        // Runs before and regardless of isEnabled, so disabling the logger never silences critical
        // reports. The tag becomes the report title. Nothing is reported when no manager was
        // given.
        if (ZTLogLevel.CRITICAL == level) ztReportError?.reportError(
            MessageDetails(
                errorId = errorId,
                errorCode = tag,
                errorMessage = message,
                priority = priority.priority
            )
        )
        if (isEnabled) {
            when (level) {
                ZTLogLevel.DEBUG -> logger.d(tag, message)
                ZTLogLevel.INFO -> logger.i(tag, message)
                ZTLogLevel.VERBOSE -> logger.v(tag, message)
                // ZTLog has no separate critical method, so CRITICAL is printed as an error.
                ZTLogLevel.ERROR, ZTLogLevel.CRITICAL -> logger.e(tag, message)
                ZTLogLevel.WARNING -> logger.w(tag, message)
            }
        }
    }
}
