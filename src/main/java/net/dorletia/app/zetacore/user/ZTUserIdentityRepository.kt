/*
 * Declares the network side of user identity. It fetches a bsin for an instance and its push
 * token, and sends a user update tagged with an event type and an optional operation. The bsin
 * call yields a ZTBsinResponse and the update a ZTCacheEntity, both wrapped in ZTResult.
 */
package net.dorletia.app.zetacore.user

import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.database.ZTCacheEntity
import net.dorletia.app.zetacore.database.ZTEventType
import net.dorletia.app.zetacore.user.model.ZTBsinResponse
import net.dorletia.app.zetacore.user.model.ZTUserUpdateRequest

internal interface ZTUserIdentityRepository {
    /**
     * Requests a bsin for this instance of the site, with its push token.
     */
    suspend fun getBsin(
        siteId: String,
        instanceId: String,
        pushToken: String
    ): ZTResult<ZTBsinResponse>

    suspend fun updateUser(
        user: ZTUserUpdateRequest,
        siteId: String,
        eventType: ZTEventType,
        operation: String?,
    ): ZTResult<ZTCacheEntity>
}
