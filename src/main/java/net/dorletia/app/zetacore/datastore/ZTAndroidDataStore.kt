/*
 * Declares the persistence contract for SDK state: configuration, site, advertisement, instance
 * and user identifiers, region, bearer token with its sync time and expiry, opt-in status, push
 * token, event sync time, auth key and IV, the first-event flag and per-id feature flags. Only
 * init is a plain call taking a Context; every read and write is a suspend function. Nullable
 * getters let callers tell an absent value apart, while the non-null getters must return some
 * value even when nothing was stored.
 */
package net.dorletia.app.zetacore.datastore

import android.content.Context
import net.dorletia.app.zetacore.ZTConfig
import net.dorletia.app.zetacore.feature_flag.FeatureFlagState
import net.dorletia.app.zetacore.network.ZTOptInStatus
import net.dorletia.app.zetacore.network.ZTRegion

interface ZTAndroidDataStore {

    fun init(context: Context)

    suspend fun getConfiguration(): ZTConfig?
    suspend fun storeConfiguration(configuration: ZTConfig)

    suspend fun getSiteId(): String?
    suspend fun storeSiteId(siteId: String)

    suspend fun getAdvertisementId(): String?
    suspend fun storeAdvertisementId(advertisementId: String)

    suspend fun getRegion(): ZTRegion?
    suspend fun storeRegion(region: ZTRegion)

    suspend fun getInstanceId(): String?
    suspend fun storeInstanceId(instanceId: String)

    suspend fun getBearerToken(): String?
    suspend fun storeBearerToken(bearerToken: String)

    /**
     * These Long getters are non-null, so an implementation must supply a value even before any
     * token time has been stored.
     */
    suspend fun getBearerTokenLastSyncTime(): Long
    suspend fun storeBearerTokenLastSyncTime(lastSyncTime: Long)

    suspend fun getBearerTokenExpiry(): Long
    suspend fun storeBearerTokenExpiry(expiry: Long)

    suspend fun getOptInStatus(): ZTOptInStatus
    suspend fun storeOptInStatus(optInStatus: ZTOptInStatus)

    suspend fun getFirebasePushToken(): String
    suspend fun storeFirebasePushToken(firebasePushToken: String)

    suspend fun getUid(): String?
    suspend fun storeUid(uid: String)

    suspend fun getBsin(): String?
    suspend fun storeBsin(bsin: String)

    // Event Module
    suspend fun getLastSyncEventTime(): Long?
    suspend fun storeLastEventSyncTime(time: Long)

    // Encryption
    suspend fun getAppAuthKey(): String
    suspend fun storeAppAuthKey(appAuthKey: String)
    suspend fun getAppAuthKeyIV(): String
    suspend fun storeAppAuthKeyIV(appAuthKeyIV: String)
    suspend fun isFirstEventSend(): Boolean
    suspend fun storeFirstEvent(isFirstEvent: Boolean)
    // Auth Key Storage End

    // Feature Flag Storage
    suspend fun getFeatureFlag(id: String): FeatureFlagState
    /**
     * Flags are stored per string id; since getFeatureFlag is non-null, an implementation must
     * produce a state for an id that was never set.
     */
    suspend fun setFeatureFlag(id: String, state: FeatureFlagState)
    // Feature Flag Storage End

    suspend fun clearUserData()
    suspend fun clear()
}
