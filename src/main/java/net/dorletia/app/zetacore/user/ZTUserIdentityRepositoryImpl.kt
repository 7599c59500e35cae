/*
 * Talks to a site's bsin endpoint in two ways. getBsin wraps the push token in a minimal user and
 * posts it at once through the injected network client, with a bearer token and the common
 * headers, then parses the reply into a ZTBsinResponse. updateUser builds a request for the same
 * URL but only hands it to ZTRequestManager with the user's bsin, and the returned cache item
 * becomes the result. Both report failures as ZTResult.Error carrying a ZTException.
 */
package net.dorletia.app.zetacore.user

import net.dorletia.app.zetacore.auth.ZTAuthManager
import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.constants.ZTEndPoint
import net.dorletia.app.zetacore.database.ZTCacheEntity
import net.dorletia.app.zetacore.database.ZTEventType
import net.dorletia.app.zetacore.network.ZTException
import net.dorletia.app.zetacore.network.ZTHttpMethod
import net.dorletia.app.zetacore.network.ZTNetworkClient
import net.dorletia.app.zetacore.network.ZTRequest
import net.dorletia.app.zetacore.network.ZTRequestBody
import net.dorletia.app.zetacore.network.ZTRequestManager
import net.dorletia.app.zetacore.network.ZTResponse
import net.dorletia.app.zetacore.user.model.ZTBsinResponse
import net.dorletia.app.zetacore.user.model.ZTContactAdditionalInfo
import net.dorletia.app.zetacore.user.model.ZTUser
import net.dorletia.app.zetacore.user.model.ZTUserPushContact
import net.dorletia.app.zetacore.user.model.ZTUserUpdateRequest

internal class ZTUserIdentityRepositoryImpl(
    private val ztNetworkClient: ZTNetworkClient
) : ZTUserIdentityRepository {

    override suspend fun getBsin(
        siteId: String,
        instanceId: String,
        pushToken: String
    ): ZTResult<ZTBsinResponse> {
        // The push token goes in as the push contact with empty lists and no contact properties.
        val user = ZTUser(
            pushContact = ZTUserPushContact(
                pushToken,
                ZTContactAdditionalInfo(
                    emptyList(),
                    contactProperties = emptyMap()
                )
            )
        )
        val request = ZTUserUpdateRequest(
            "",
            instanceId,
            user
        )

        return ztNetworkClient.execute(
            ZTRequest(
                url = ZTEndPoint.getBsinUrl(siteId),
                method = ZTHttpMethod.POST,
                body = ZTRequestBody.Json(request.toJson().toString()),
                headers = mutableMapOf<String, String>().apply {
                    // Authorization is put before the common headers, so a common header with the
                    // same name would replace it.
                    put("Authorization", "Bearer ${ZTAuthManager.getBearerToken()}")
                    putAll(ZTRequestManager.commonHeader)
                },
            )
        ).handleResponse()
    }

    /**
     * A success with a null body is parsed as an empty string. A null parse result becomes a "Data
     * parsing error", and errors from the client pass through unchanged.
     */
    private fun ZTResult<ZTResponse>.handleResponse(): ZTResult<ZTBsinResponse> =
        when (this) {
            is ZTResult.Success -> ZTBsinResponse.fromJson(data.response ?: "")?.let {
                ZTResult.success(it)
            } ?: ZTResult.Error(ZTException(message = "Data parsing error"))
            is ZTResult.Error -> this
        }

    override suspend fun updateUser(
        user: ZTUserUpdateRequest,
        siteId: String,
        eventType: ZTEventType,
        operation: String?
    ): ZTResult<ZTCacheEntity> {
        // No headers are set here, unlike in getBsin.
        val request = ZTRequest(
            url = ZTEndPoint.getBsinUrl(siteId),
            method = ZTHttpMethod.POST,
            body = ZTRequestBody.Json(user.toJson().toString()),
            headers = emptyMap()
        )

        // A null from addRequest is reported as a "User opted out" error.
        return ZTRequestManager.addRequest(
            user.bsin,
            "",
            request,
            eventType,
            operation
        )?.let { cacheItem ->
            ZTResult.Success(cacheItem)
        } ?: ZTResult.Error(ZTException(message = "User opted out"))
    }

}
