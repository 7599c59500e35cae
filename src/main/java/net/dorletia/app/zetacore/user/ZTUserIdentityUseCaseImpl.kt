/*
 * Manages this device's user identity and sends user-update requests for user data, device
 * details, ad and push identifiers, and session clearing. It lazily gets a bsin from the
 * repository and a locally generated instance id, and caches both in the data store. getBsin holds
 * one mutex over its whole check, fetch and store sequence, so concurrent callers don't each
 * request a new bsin. Every update path builds a ZTUserUpdateRequest from the stored bsin, the
 * instance id and a push contact whose properties include getDeviceData. Each update path returns
 * Result.success(true) when the repository succeeds and Result.success(false) when it fails.
 */
package net.dorletia.app.zetacore.user

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.dorletia.app.zetacore.auth.ZTAuthManager
import net.dorletia.app.zetacore.common.ZTDeviceUtil
import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.database.ZTEventType
import net.dorletia.app.zetacore.datastore.ZTAndroidDataStore
import net.dorletia.app.zetacore.logger.ZTLogger
import net.dorletia.app.zetacore.network.ZTRequestManager
import net.dorletia.app.zetacore.user.model.ZTBsinResponse
import net.dorletia.app.zetacore.user.model.ZTContactAdditionalInfo
import net.dorletia.app.zetacore.user.model.ZTUser
import net.dorletia.app.zetacore.user.model.ZTUserPushContact
import net.dorletia.app.zetacore.user.model.ZTUserUpdateRequest
import java.util.Locale
import java.util.UUID

internal class ZTUserIdentityUseCaseImpl(
    private val context: Context,
    private val dataStore: ZTAndroidDataStore,
    private val repository: ZTUserIdentityRepository
) : ZTUserIdentityUseCase {

    private companion object {
        /**
         * Used as the key in updateAid's property map, and read back by updateUserDeviceDetails to
         * fill z_maids.
         */
        @Deprecated(message = "Replace with google_play_service_id from ZTAndroidDataStore")
        const val KEY_MAID = "maid"
    }

    /**
     * Serializes getBsin so only one caller at a time can find the bsin empty and fetch a new one.
     */
    private val mutex: Mutex = Mutex()
    /**
     * Kept separate from mutex because getBsin calls getInstanceId while holding mutex, and a
     * kotlinx Mutex is not reentrant.
     */
    private val instanceIdMutex = Mutex()

    override suspend fun getBsin(): String {
        mutex.withLock {
            val bsin = dataStore.getBsin().orEmpty()

            // A stored non-empty bsin is returned without any network call.
            if (!isNewBsinRequired(bsin)) {
                return bsin
            }

            val authToken = ZTAuthManager.getBearerToken()

            // Without a bearer token no request is made and the stored value, here empty, is
            // returned.
            if (authToken.isEmpty()) {
                return bsin
            }

            val siteId: String = ZTAuthManager.getSiteId()

            // Sent in place of a push token when none is stored; the other update paths use the
            // same fallback.
            val pushToken: String = dataStore.getFirebasePushToken().ifEmpty {
                "not_available"
            }

            val instanceId: String = getInstanceId()

            val response: ZTResult<ZTBsinResponse> =
                repository.getBsin(
                    siteId,
                    instanceId,
                    pushToken
                )

            when (response) {
                is ZTResult.Success -> {
                    val bsinResponse = response.data.bsin
                    // Persisting the new bsin means later calls return it from the data store.
                    dataStore.storeBsin(bsinResponse)
                    return bsinResponse
                }

                is ZTResult.Error -> {
                    ZTLogger.log(message = "Bsin fetching failed")
                    // Nothing is stored on failure, so the bsin stays empty and the next call
                    // tries again.
                    return ""
                }
            }

            return bsin

        }
    }

    override suspend fun getInstanceId(): String =
        instanceIdMutex.withLock {
            var instanceId = dataStore.getInstanceId().orEmpty()

            if (instanceId.isEmpty()) {
                // Generated once and persisted, so the id stays the same on later calls and in
                // every request built here.
                instanceId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
                dataStore.storeInstanceId(instanceId = instanceId)
            }

            instanceId
        }

    override suspend fun updateUser(user: ZTUser): Result<Boolean> {
        val siteId = ZTAuthManager.getSiteId()
        val bsin = dataStore.getBsin().orEmpty()
        val pushToken = dataStore.getFirebasePushToken().ifEmpty { "not_available" }

        // Create default push contact if not provided in the user object
        val defaultPushContact = ZTUserPushContact(
            deviceIdentifier = pushToken,
            additionalInfo = ZTContactAdditionalInfo(
                contactProperties = getDeviceData()
            )
        )

        // A non-empty uid is treated as a new session and persisted. A null or empty uid only
        // sends properties and leaves the stored uid as it is.
        val eventType = if (user.uid.isNullOrEmpty()) {
            ZTEventType.USER_PROPERTY
        } else {
            dataStore.storeUid(uid = user.uid!!)
            ZTEventType.USER_NEW_SESSION
        }

        // Use the provided push contact or fall back to the default
        val pushContactToUse = user.pushContact ?: defaultPushContact

        // Ensure contact properties are included
        val updatedAdditionalInfo =
            pushContactToUse.additionalInfo ?: ZTContactAdditionalInfo(
                contactProperties = getDeviceData()
            )

        // Merge contact properties with device data
        val finalProperties = updatedAdditionalInfo.contactProperties?.toMutableMap()?.apply {
            // Device data is applied last, so it overwrites caller properties with the same key;
            // for example, a caller's app_env_type is replaced by the current environment value.
            putAll(getDeviceData())
        } ?: getDeviceData()

        val updateUserRequest = ZTUserUpdateRequest(
            bsin = bsin,
            appInstanceId = getInstanceId(),
            user = user.copy(
                pushContact = pushContactToUse.copy(
                    additionalInfo = updatedAdditionalInfo.copy(
                        contactProperties = finalProperties
                    )
                )
            )
        )

        // As in clear(), a request that could not be queued maps to success(false).
        val response = repository.updateUser(
            updateUserRequest,
            siteId,
            eventType,
            "user_update"
        )

        // A failed request is reported as success(false), not as a failed Result.
        return Result.success(response is ZTResult.Success)
    }

    override suspend fun synDeviceDetails(context: Context): Result<Boolean> =
        updateUserDeviceDetails(user = ZTDeviceUtil.getDeviceDetails(context))

    override suspend fun updateAppSetId(appSetId: String): Result<Boolean> {
        val extraProps = mutableMapOf<String, String>().apply {
            // The app set id travels only as a push contact property under this key, alongside the
            // device data.
            put("mtid", appSetId)
        }
        return updateUserDeviceDetails(user = extraProps)
    }

    /**
     * Uses the update user API to update the device details.
     */
    private suspend fun updateUserDeviceDetails(user: Map<String, String>): Result<Boolean> {
        val pushToken = dataStore.getFirebasePushToken().ifEmpty { "not_available" }
        // Device data is merged over the caller's map, so device keys win on a clash.
        val updatedUser = user.toMutableMap().also {
            it.putAll(getDeviceData())
        }

        // Create the push contact with the device details
        val pushContact = ZTUserPushContact(
            deviceIdentifier = pushToken,
            additionalInfo = ZTContactAdditionalInfo(
                contactProperties = updatedUser
            )
        )
        val siteId = ZTAuthManager.getSiteId()
        val bsin = dataStore.getBsin().orEmpty()
        // Read from the caller's map, not from the merged one. When the map carries this key, as
        // updateAid's does, the value is sent as a one-element list under z_maids in user
        // properties. Otherwise properties stays null.
        val maidValue = user[KEY_MAID]

        val maidObject = maidValue?.let {
            mutableMapOf<String, Any>().apply {
                put("z_maids", mutableListOf(it))
            }
        }

        val updateUserRequest = ZTUserUpdateRequest(
            bsin = bsin,
            appInstanceId = getInstanceId(),
            user = ZTUser(
                pushContact = pushContact,
                properties = maidObject
            )
        )

        // Call the user update API
        val response = repository.updateUser(
            updateUserRequest,
            siteId,
            ZTEventType.USER_PROPERTY,
            "device_update"
        )

        return Result.success(response is ZTResult.Success)
    }

    override suspend fun updateAid(aid: String): Result<Boolean> {
        val extraProps = mutableMapOf<String, String>().apply {
            put(KEY_MAID, aid)
        }

        // Stored before the request, so the id stays saved even if the update fails.
        dataStore.storeAdvertisementId(advertisementId = aid)
        return updateUserDeviceDetails(extraProps)
    }

    override suspend fun updateFirebasePushToken(firebasePushToken: String): Result<Boolean> {
        // Must be stored first, because updateUserDeviceDetails reads the push token from the data
        // store.
        dataStore.storeFirebasePushToken(firebasePushToken = firebasePushToken)
        // An empty map sends only device data with the new token, and no z_maids properties.
        return updateUserDeviceDetails(user = emptyMap())
    }

    override suspend fun clear(): Result<Boolean> {
        val pushToken = dataStore.getFirebasePushToken().ifEmpty { "not_available" }
        val siteId = ZTAuthManager.getSiteId()

        // Create the push contact with the basic device details
        val pushContact = ZTUserPushContact(
            deviceIdentifier = pushToken,
            additionalInfo = ZTContactAdditionalInfo(
                contactProperties = getDeviceData()
            )
        )

        val updateUserRequest = ZTUserUpdateRequest(
            bsin = dataStore.getBsin().orEmpty(),
            appInstanceId = getInstanceId(),
            user = ZTUser(
                pushContact = pushContact
            ),
            clearSession = true
        )

        // The request above still carries the old bsin; the stored bsin and uid of the old
        // session are cleared, and the new session's bsin is stored when the request is sent.
        clearSession()
        // Sent as a new-session event with clearSession set, so the backend can start a fresh
        // session for this instance id.
        val response = repository.updateUser(
            updateUserRequest,
            siteId,
            ZTEventType.USER_NEW_SESSION,
            "session_clear"
        )

        return when (response) {
            is ZTResult.Success -> {
                Result.success(true)
            }

            is ZTResult.Error -> {
                // A failure still leaves the local bsin and uid cleared.
                Result.success(false)
            }
        }
    }

    /**
     * Reads only the store and never fetches, so it may return null or an empty string after
     * clear().
     */
    override suspend fun getCachedBsin(): String? {
        return dataStore.getBsin()
    }

    private fun isNewBsinRequired(bsin: String): Boolean {
        // Only an empty bsin triggers a fetch; a stored value is never checked for expiry.
        return bsin.isEmpty()
    }

    private suspend fun clearSession() {
        // An empty bsin makes the next getBsin call fetch a new one.
        dataStore.storeBsin("")
        dataStore.storeUid("")
    }

    /**
     * Get the device data that needs to be included in all update user API calls
     */
    private fun getDeviceData(): MutableMap<String, String> {
        // Copied into a mutable map so the environment entry can be added, or overwritten if the
        // device details already contain that key.
        val deviceDetails = ZTDeviceUtil.getDeviceDetails(context).toMutableMap()

        // Add environment type
        deviceDetails["app_env_type"] =
            ZTRequestManager.environment.value

        return deviceDetails
    }
}
