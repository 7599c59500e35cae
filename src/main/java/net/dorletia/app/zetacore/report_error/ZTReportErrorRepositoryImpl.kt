/*
 * Posts an error batch as JSON to the batch endpoint with a bearer token and the common headers,
 * then parses the reply. A missing token, a failed call or an unparsable body each become
 * ZTResult.Error.
 */
package net.dorletia.app.zetacore.report_error

import net.dorletia.app.zetacore.auth.ZTAuthManager
import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.constants.ZTEndPoint
import net.dorletia.app.zetacore.network.ZTException
import net.dorletia.app.zetacore.network.ZTHttpMethod
import net.dorletia.app.zetacore.network.ZTNetworkClient
import net.dorletia.app.zetacore.network.ZTRequest
import net.dorletia.app.zetacore.network.ZTRequestBody
import net.dorletia.app.zetacore.network.ZTRequestManager
import net.dorletia.app.zetacore.report_error.model.ZTReportErrorBatchRequest
import net.dorletia.app.zetacore.report_error.model.ZTReportErrorResponse

internal class ZTReportErrorRepositoryImpl(private val ztNetworkClient: ZTNetworkClient) :
	ZTReportErrorRepository {
	override suspend fun reportErrorInBatch(body: ZTReportErrorBatchRequest): ZTResult<ZTReportErrorResponse> {
		val token = ZTAuthManager.getBearerToken()
		if (token.isNotEmpty()) {
			val url = ZTEndPoint.reportErrorLogInBatch()
			val httpMethod = ZTHttpMethod.POST
			val body = ZTRequestBody.Json(body.toJson().toString())
			// The header uses this second read of the token, not the value checked above.
			val tokenStr = ZTAuthManager.getBearerToken()
			val headers = mutableMapOf<String, String>().apply {
				put("Authorization", "Bearer $tokenStr")
				// These are added after Authorization, so a common header with the same key would
				// replace it.
				putAll(ZTRequestManager.commonHeader)
			}

			val request = ZTRequest(url, httpMethod, body, headers)

			val result = ztNetworkClient.execute(request)
			if (result is ZTResult.Success) {
				// A null body is passed on as an empty string; whenever fromJson returns null,
				// this yields a parsing error.
				val responseString = result.data.response ?: ""
				val response = ZTReportErrorResponse.fromJson(responseString)
				return if (response != null) {
					ZTResult.success(response)
				} else {
					ZTResult.Error(ZTException("Data parsing error"))
				}
			} else {
				// Any result that is not Success is cast to Error, and its exception is rewrapped
				// to match the response type.
				return ZTResult.Error((result as ZTResult.Error).exception)
			}
		} else {
			return ZTResult.Error(
				ZTException("Authorization failed: BearerToken not present")
			)
		}
	}
}
