/*
 * Public error-reporting contract: call init once with config and context, then reportError
 * without suspending.
 */
package net.dorletia.app.zetacore.report_error

import android.content.Context
import net.dorletia.app.zetacore.ZTConfig
import net.dorletia.app.zetacore.report_error.model.MessageDetails

interface ZTReportErrorManager {
    fun init(ztConfig: ZTConfig, context: Context)
    fun reportError(messageDetails: MessageDetails)
}
