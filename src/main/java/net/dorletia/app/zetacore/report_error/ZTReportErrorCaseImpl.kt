/*
 * Sends one message per report with the device details captured at init, and only logs failures.
 */
package net.dorletia.app.zetacore.report_error

import android.content.Context
import net.dorletia.app.zetacore.ZTConfig
import net.dorletia.app.zetacore.common.ZTDeviceUtil
import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.logger.ZTLogLevel
import net.dorletia.app.zetacore.logger.ZTLogger
import net.dorletia.app.zetacore.report_error.model.MessageDetails
import net.dorletia.app.zetacore.report_error.model.ZTReportErrorBatchRequest
import net.dorletia.app.zetacore.report_error.model.ZTReportErrorRequest

internal class ZTReportErrorCaseImpl(private val ztReportErrorRepository: ZTReportErrorRepository) :
    ZTReportErrorCase {

    /**
     * Empty until init runs, so a report sent before init carries an empty map.
     */
    var deviceInfo: HashMap<String, String> = HashMap()

    override fun init(ztConfig: ZTConfig, context: Context) {
        // Takes a copy of the device details into a new HashMap once; every later report reuses
        // it.
        deviceInfo = HashMap(ZTDeviceUtil.getDeviceDetails(context))
    }

    override suspend fun reportError(messageDetails: MessageDetails) {
        val requests = mutableListOf<ZTReportErrorRequest>()
        // The batch always holds exactly one request: this device's info paired with the given
        // message.
        requests.add(ZTReportErrorRequest(deviceInfo, messageDetails))
        val body = ZTReportErrorBatchRequest(requests)
        val result = ztReportErrorRepository.reportErrorInBatch(body)

        // Success is ignored and an Error is only logged, so the caller never learns the outcome.
        if (result is ZTResult.Success) {
            // Fire and forget, nothing to publish on success.
        } else if (result is ZTResult.Error) {
            ZTLogger.log(
                level = ZTLogLevel.ERROR,
                message = "ReportError Api is Failing ${result.exception.message}"
            )
        }
    }
}
