/*
 * Keeps a client site id and an auth key, and gives out a bearer token. init takes both values
 * from ZTConfig and holds them in memory. It also writes them to the data store in background
 * coroutines, encrypting the key under a keystore alias first. getAuthKey and getSiteId fall back
 * to the stored values when memory is empty. getBearerToken reads the cached token under a mutex
 * and asks the repository for a new one only when the cache is expired and ZTAuthManager returns a
 * non-blank key.
 */
package net.dorletia.app.zetacore.auth

import android.content.Context

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.dorletia.app.zetacore.ZTConfig
import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.auth.model.ZTAuthInfo
import net.dorletia.app.zetacore.auth.model.ZTAuthRequest
import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.common.ZTSecureKeyStore
import net.dorletia.app.zetacore.common.ZTSystem
import net.dorletia.app.zetacore.datastore.ZTAndroidDataStore
import net.dorletia.app.zetacore.logger.ZTLogger
import net.dorletia.app.zetacore.network.ZTRequestManager

/**
 * this class to get bearer token and optional site id and set optional auth key
 * @param repository the data repository
 */
internal class ZTAuthCaseImpl(
    private val repository: ZTAuthRepository,
    private val dataStore: ZTAndroidDataStore,
) : ZTAuthCase {
    /**
     * Late-initialised, so it is read only after a ::authKey.isInitialized check, as init and
     * getAuthKey do.
     */
    private lateinit var authKey: String
    // mutex
    private val mutex = Mutex()
    // siteId
    private lateinit var siteId: String

    private companion object {
        // auth key alias
        const val AUTH_KEY_ALIAS = "net.dorletia.app.zetacore.auth.auth_key_alias"
    }

    /**
     * Returns true only when both fields are set. The launched writes may still be running when it
     * returns.
     */
    override fun init(ztConfig: ZTConfig): Boolean {
        // check site id
        if (ztConfig.clientSiteId.isNotEmpty()) {
            this.siteId = ztConfig.clientSiteId
            ZetaClient.ztioScope.launch {
                dataStore.storeSiteId(ztConfig.clientSiteId)
            }
        }
        // check auth key
        if (!ztConfig.clientSecret.isNullOrEmpty()) {
            authKey = ztConfig.clientSecret!!
            ZetaClient.ztioScope.launch {
                securelyStoreTheKey(authKey)
            }
        }
        return ::authKey.isInitialized && ::siteId.isInitialized
    }

    /**
     * The mutex makes concurrent callers wait, so one expired token causes one repository call.
     * Later callers then read the token that call stored.
     */
    override suspend fun getBearerToken(): String = mutex.withLock {
        // fetch stored token, if any
        var maybeToken = dataStore.getBearerToken().orEmpty()
        val lastSyncTime = dataStore.getBearerTokenLastSyncTime()
        val expiresIn = dataStore.getBearerTokenExpiry()
        // Built only so its isExpired check can be applied to the three cached values.
        val storedAuthInfo = ZTAuthInfo(maybeToken, expiresIn, lastSyncTime)

        val authKey = ZTAuthManager.getAuthKey()

        // if expired
        if (storedAuthInfo.isExpired) {
            // With a blank key, the cached token is returned unchanged even though it is expired.
            if (authKey.isNotBlank()) {
                // fetch a new token if key available
                val authRequest = ZTAuthRequest(authKey)
                when (val result = repository.getToken(authRequest)) {
                    is ZTResult.Success -> {
                        val refreshedAuthInfo = result.data
                        maybeToken = refreshedAuthInfo.token
                        val currentExpiresIn = refreshedAuthInfo.expiresIn
                        dataStore.storeBearerToken(maybeToken)
                        // The sync time is taken locally after the response, so the stored expiry
                        // counts from this moment.
                        dataStore.storeBearerTokenLastSyncTime(ZTSystem.currentTimeMillis())
                        dataStore.storeBearerTokenExpiry(currentExpiresIn)
                    }

                    is ZTResult.Error -> {
                        // log failure and return an empty token
                        ZTLogger.log(message = "Auth token fetching failed:" + result.exception.message)
                        // An empty string, not the stale token, tells the caller the refresh
                        // failed.
                        maybeToken = ""
                    }
                }
            }
        }

        return@withLock maybeToken
    }

    /**
     * Decrypts from the data store only when memory holds no non-empty key, and caches the result.
     * An empty return means no ciphertext and IV pair is stored.
     */
    override suspend fun getAuthKey(): String {
        // if already authKey initialised
        if (::authKey.isInitialized.not() || authKey.isEmpty()) {
            val encryptedAuthKey = dataStore.getAppAuthKey()
            val masterKeyIV = dataStore.getAppAuthKeyIV()
            if (encryptedAuthKey.isNotEmpty() && masterKeyIV.isNotEmpty()) {
                authKey =
                    ZTSecureKeyStore.decryptData(AUTH_KEY_ALIAS, encryptedAuthKey, masterKeyIV)
                return authKey
            }
            return ""
        }
        return authKey
    }

    override suspend fun getSiteId(): String {
        // An empty stored value is cached too, so storage is not read again unless init assigns a
        // new id.
        if (!::siteId.isInitialized) {
            siteId = dataStore.getSiteId().orEmpty()
        }
        return siteId
    }

    /**
     * Empty keys are ignored. The key is encrypted and stored before the retry work is scheduled.
     */
    override suspend fun setAuthKey(context: Context, authKey: String) {
        // store the auth key in local storage
        if (authKey.isNotEmpty()) {
            this@ZTAuthCaseImpl.authKey = authKey
            securelyStoreTheKey(authKey)
            // retry manual network calls upon submission of auth key
            ZTRequestManager.handleUserPropertyWork(context)
            ZTRequestManager.handleEventWork(context)
        }
    }

    // securely store the key in a master key
    @Suppress("KotlinConstantConditions")
    private suspend fun securelyStoreTheKey(authKey: String) {
        // check key existance in keystore
        val keysExists = ZTSecureKeyStore.isKeyExisting(AUTH_KEY_ALIAS)
        // encryptData needs the alias to exist, so it is created on first use and reused after
        // that.
        if (!keysExists)
            ZTSecureKeyStore.createKey(AUTH_KEY_ALIAS)
        val encryptedKeyPair = ZTSecureKeyStore.encryptData(AUTH_KEY_ALIAS, authKey)
        dataStore.apply {
            // The ciphertext and its IV are stored as a pair, and getAuthKey decrypts only when
            // both are non-empty.
            storeAppAuthKey(encryptedKeyPair.first)
            storeAppAuthKeyIV(encryptedKeyPair.second)
        }
    }
}
