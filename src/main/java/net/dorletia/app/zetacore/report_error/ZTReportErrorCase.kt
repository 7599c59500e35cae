/*
 * Declares the error-reporting use case: one setup call with config and context, then suspending
 * single-message reports.
 */
package net.dorletia.app.zetacore.report_error

import android.content.Context
import net.dorletia.app.zetacore.ZTConfig
import net.dorletia.app.zetacore.report_error.model.MessageDetails

interface ZTReportErrorCase {
    fun init(ztConfig: ZTConfig, context: Context)
    suspend fun reportError(messageDetails: MessageDetails)

}
