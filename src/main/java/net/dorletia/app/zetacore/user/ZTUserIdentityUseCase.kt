/*
 * Public contract for a device's identity. It syncs device details, the push token, aid and app
 * set id, and clears them. It also reads the bsin, cached bsin and instance id, and sends user
 * updates.
 */
package net.dorletia.app.zetacore.user

import android.content.Context
import net.dorletia.app.zetacore.user.model.ZTUser

interface ZTUserIdentityUseCase {
    suspend fun synDeviceDetails(context: Context): Result<Boolean>
    suspend fun updateFirebasePushToken(firebaseToken: String): Result<Boolean>
    suspend fun updateAid(aid: String): Result<Boolean>
    suspend fun updateAppSetId(appSetId: String): Result<Boolean>
    suspend fun clear(): Result<Boolean>
    suspend fun getBsin(): String?
    suspend fun getCachedBsin(): String?
    suspend fun getInstanceId(): String?
    suspend fun updateUser(user: ZTUser): Result<Boolean>
}
