package net.dorletia.app.zetacore.user

import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.database.ZTCacheEntity
import net.dorletia.app.zetacore.database.ZTEventType
import net.dorletia.app.zetacore.user.model.ZTBsinResponse
import net.dorletia.app.zetacore.user.model.ZTUserUpdateRequest

internal interface ZTUserIdentityRepository {
    /**
     * Requests a bsin for this instance using the push token and aid.
     */
    suspend fun getBsin(
        instanceId: String,
        firebaseToken: String,
        aid: String
    ): ZTResult<ZTBsinResponse>

    /**
     * The result carries the cache entity created for this update, or an error.
     */
    suspend fun updateUser(
        user: ZTUserUpdateRequest,
        appSetId: String,
        eventType: ZTEventType,
        iid: String?,
    ): ZTResult<ZTCacheEntity>
}
