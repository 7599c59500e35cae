/*
 * Sends a batch of error reports and returns a ZTResult holding either the parsed response or an
 * exception.
 */
package net.dorletia.app.zetacore.report_error

import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.report_error.model.ZTReportErrorBatchRequest
import net.dorletia.app.zetacore.report_error.model.ZTReportErrorResponse

internal interface ZTReportErrorRepository {
	suspend fun reportErrorInBatch(body: ZTReportErrorBatchRequest): ZTResult<ZTReportErrorResponse>
}
