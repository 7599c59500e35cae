/*
 * Posts the serialized auth request to the auth URL with the shared common headers through the
 * injected network client, then parses the response body into a ZTAuthResponse.
 */
package net.dorletia.app.zetacore.auth

import net.dorletia.app.zetacore.auth.model.ZTAuthRequest
import net.dorletia.app.zetacore.auth.model.ZTAuthResponse
import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.constants.ZTEndPoint
import net.dorletia.app.zetacore.network.ZTException
import net.dorletia.app.zetacore.network.ZTHttpMethod
import net.dorletia.app.zetacore.network.ZTNetworkClient
import net.dorletia.app.zetacore.network.ZTRequest
import net.dorletia.app.zetacore.network.ZTRequestBody
import net.dorletia.app.zetacore.network.ZTRequestManager

internal class ZTAuthRepositoryImpl(private val ztNetworkClient: ZTNetworkClient) :
    ZTAuthRepository {

    override suspend fun getToken(request: ZTAuthRequest): ZTResult<ZTAuthResponse> {
        val ztRequest = ZTRequest(
            url = ZTEndPoint.getAuthUrl(),
            method = ZTHttpMethod.POST,
            body = ZTRequestBody.Json(request.toJson().toString()),
            headers = ZTRequestManager.commonHeader
        )

        return when (val response = ztNetworkClient.execute(ztRequest)) {
            is ZTResult.Success -> {
                // A null body is parsed as an empty string; if fromJson returns null, the success
                // becomes a parsing error, so a Success result here always carries data.
                val repoResponse = ZTAuthResponse.fromJson(response.data.response.orEmpty())
                if (repoResponse != null) {
                    ZTResult.success(repoResponse)
                } else {
                    ZTResult.Error(ZTException("Data parsing error"))
                }
            }

            is ZTResult.Error -> {
                // Rewrapped to give the error the ZTResult<ZTAuthResponse> type while keeping the
                // original exception.
                ZTResult.Error(response.exception)
            }
        }
    }
}
