/*
 * Keeps the SDK's persistent state in one Preferences DataStore file owned by a process-wide
 * singleton: auth key and its initial vector, bearer token with expiry and sync time, device and
 * user identifiers, push and advertising IDs, event sync markers, opt-in status, region, feature
 * flags and a JSON configuration. init must run before anything else, because every accessor goes
 * through the lateinit dataPref. Each store call is its own edit transaction, and each get reads
 * one snapshot through data.first(). Storing a bsin also invokes ZTRequestManager's optional
 * onBsinChange callback, and clearUserData triggers it with an empty value.
 */
package net.dorletia.app.zetacore.datastore

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.dataStoreFile
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first

import net.dorletia.app.zetacore.ZTConfig
import net.dorletia.app.zetacore.common.ZTIOScope
import net.dorletia.app.zetacore.feature_flag.FeatureFlagState
import net.dorletia.app.zetacore.network.ZTOptInStatus
import net.dorletia.app.zetacore.network.ZTRegion
import net.dorletia.app.zetacore.network.ZTRequestManager

import org.json.JSONObject

internal object ZTAndroidDataDataStoreManager: ZTAndroidDataStore {

    // Data pref
    private const val DATA_PREF_NAME = "net.dorletia.app.android.datapref.preferences_pb"

    /**
     * These key names are the identifiers written to disk. Renaming one leaves its old value
     * unreachable.
     */
    internal val pref_token_key = stringPreferencesKey("bearer_token")
    internal val pref_bsin_key = stringPreferencesKey("bsin_id")
    internal val pref_app_auth_key = stringPreferencesKey("app_auth_key")
    internal val pref_bearer_token_expiry_key = longPreferencesKey("bearer_token_expires")
    internal val pref_bearer_token_last_sync_time_key =
        longPreferencesKey("bearer_token_last_sync_time")
    internal val pref_site_id = stringPreferencesKey("site_id")
    internal val pref_instance_id = stringPreferencesKey("app_instance_id")
    internal val pref_firebase_push_token = stringPreferencesKey("firebase_push_token")
    internal val pref_user_uid = stringPreferencesKey("user_uid")
    internal val pref_aid = stringPreferencesKey("advertisement_id")
    internal val pref_first_event_send = booleanPreferencesKey("first_event_send")
    internal val pref_last_sync_event_time = longPreferencesKey("event_last_sync_time")
    internal val pref_opt_in_status = stringPreferencesKey("opt_in_status")
    internal val pref_user_region = stringPreferencesKey("user_region")

    internal val pref_auth_secure_initial_vector = stringPreferencesKey("secure_auth_initial_vector")
    internal val pref_zt_configuration = stringPreferencesKey("zt_configuration")

    /**
     * Assigned once by init. Reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var dataPref: DataStore<Preferences>

    /**
     * DataStore does its I/O in this scope. The SupervisorJob stops one failed child from
     * cancelling the whole scope.
     */
    private val coroutineScope = ZTIOScope(SupervisorJob())

    override fun init(context: Context) {
        // Stops a second DataStore from being created on the same file, which DataStore does not
        // allow while the first is active. Later calls, even with a different Context, do nothing.
        if (!::dataPref.isInitialized) {
            // With no corruption handler, a corrupt file raises CorruptionException on read or
            // edit instead of being reset to empty.
            dataPref = PreferenceDataStoreFactory.create(
                corruptionHandler = null,
                migrations = emptyList(),
                scope = coroutineScope,
            ) {
                context.dataStoreFile(DATA_PREF_NAME)
            }
        }
    }

    // ========================================
    // Basic auth key handling functions
    // ========================================

    override suspend fun storeAppAuthKey(appAuthKey: String) {
        // edit runs the block as one atomic read-modify-write and suspends until the change is
        // written to the file.
        dataPref.edit { prefs ->
            prefs[pref_app_auth_key] = appAuthKey
        }
    }

    override suspend fun getAppAuthKey(): String {
        // first() takes a single snapshot and then stops collecting, so each getter returns the
        // latest committed value.
        val prefs = dataPref.data.first()
        // Missing values come back as "" (or 0L, false below), never null.
        return prefs[pref_app_auth_key] ?: ""
    }

    // ========================================
    // Bearer token handling functions
    // ========================================

    override suspend fun storeBearerToken(token: String) {
        dataPref.edit { prefs ->
            prefs[pref_token_key] = token
        }
    }

    override suspend fun getBearerToken(): String? {
        val prefs = dataPref.data.first()
        return prefs[pref_token_key] ?: ""
    }

    override suspend fun getBearerTokenExpiry(): Long {
        val prefs = dataPref.data.first()
        return prefs[pref_bearer_token_expiry_key] ?: 0L
    }

    override suspend fun storeBearerTokenExpiry(expiry: Long) {
        dataPref.edit { prefs ->
            prefs[pref_bearer_token_expiry_key] = expiry
        }
    }

    override suspend fun getBearerTokenLastSyncTime(): Long {
        val prefs = dataPref.data.first()
        return prefs[pref_bearer_token_last_sync_time_key] ?: 0L
    }

    override suspend fun storeBearerTokenLastSyncTime(syncTime: Long) {
        dataPref.edit { prefs ->
            prefs[pref_bearer_token_last_sync_time_key] = syncTime
        }
    }

    // ========================================
    // Bsin handling
    // ========================================

    override suspend fun storeBsin(bsin: String) {
        dataPref.edit { prefs ->
            prefs[pref_bsin_key] = bsin
        }
        // Invoked only after the edit finishes, so the listener sees a bsin that is already
        // persisted. Nothing happens when no callback is set.
        ZTRequestManager.onBsinChange?.invoke(bsin)
    }

    override suspend fun getBsin(): String? {
        val prefs = dataPref.data.first()
        return prefs[pref_bsin_key] ?: ""
    }

    override suspend fun storeSiteId(siteId: String) {
        dataPref.edit { prefs ->
            prefs[pref_site_id] = siteId
        }
    }

    override suspend fun getSiteId(): String? {
        val prefs = dataPref.data.first()
        return prefs[pref_site_id] ?: ""
    }

    override suspend fun storeInstanceId(instanceId: String) {
        dataPref.edit { prefs ->
            prefs[pref_instance_id] = instanceId
        }
    }

    override suspend fun getInstanceId(): String? {
        val prefs = dataPref.data.first()
        return prefs[pref_instance_id] ?: ""
    }

    override suspend fun getFirebasePushToken(): String {
        val prefs = dataPref.data.first()
        return prefs[pref_firebase_push_token] ?: ""
    }

    override suspend fun storeFirebasePushToken(token: String) {
        dataPref.edit { prefs ->
            prefs[pref_firebase_push_token] = token
        }
    }

    override suspend fun storeUid(uid: String) {
        dataPref.edit { prefs ->
            prefs[pref_user_uid] = uid
        }
    }

    override suspend fun getUid(): String? {
        val prefs = dataPref.data.first()
        return prefs[pref_user_uid] ?: ""
    }

    override suspend fun storeAdvertisementId(advertisementId: String) {
        dataPref.edit { prefs ->
            prefs[pref_aid] = advertisementId
        }
    }

    override suspend fun getAdvertisementId(): String? {
        val prefs = dataPref.data.first()
        return prefs[pref_aid] ?: ""
    }

    override suspend fun isFirstEventSend(): Boolean {
        val prefs = dataPref.data.first()
        return prefs[pref_first_event_send] ?: false
    }

    override suspend fun storeFirstEvent(firstEventSend: Boolean) {
        dataPref.edit { prefs ->
            prefs[pref_first_event_send] = firstEventSend
        }
    }

    override suspend fun storeLastEventSyncTime(syncTime: Long) {
        dataPref.edit { prefs ->
            prefs[pref_last_sync_event_time] = syncTime
        }
    }

    override suspend fun getLastSyncEventTime(): Long? {
        val prefs = dataPref.data.first()
        return prefs[pref_last_sync_event_time] ?: 0L
    }

    override suspend fun storeOptInStatus(status: ZTOptInStatus) {
        dataPref.edit { prefs ->
            prefs[pref_opt_in_status] = status.name
        }
    }

    override suspend fun getOptInStatus(): ZTOptInStatus {
        val prefs = dataPref.data.first()
        // A missing entry defaults to OPT_IN. A stored name that matches no enum constant makes
        // valueOf throw IllegalArgumentException.
        return prefs[pref_opt_in_status]?.let {
            ZTOptInStatus.valueOf(it)
        } ?: ZTOptInStatus.OPT_IN
    }

    override suspend fun storeRegion(region: ZTRegion) {
        dataPref.edit { prefs ->
            prefs[pref_user_region] = region.name
        }
    }

    override suspend fun getRegion(): ZTRegion? {
        val prefs = dataPref.data.first()
        // Unlike the other getters, this one returns null when nothing is stored. It throws
        // IllegalArgumentException for an unknown name, just as getOptInStatus does.
        return prefs[pref_user_region]?.let {
            ZTRegion.valueOf(it)
        }
    }

    override suspend fun storeAppAuthKeyIV(appAuthKeyIV: String) {
        dataPref.edit { prefs ->
            prefs[pref_auth_secure_initial_vector] = appAuthKeyIV
        }
    }

    override suspend fun getAppAuthKeyIV(): String {
        val prefs = dataPref.data.first()
        return prefs[pref_auth_secure_initial_vector] ?: ""
    }

    override suspend fun clearUserData() {
        // Each call is a separate edit, so if one fails partway, the fields before it are reset
        // and the later ones keep their values. Fields are overwritten with the getters' defaults
        // instead of being removed, so later reads return the same result either way. The app auth
        // key and its IV, site id, opt-in status, region, last event sync time, configuration and
        // feature flags are left untouched.
        storeBearerToken("")
        storeBearerTokenExpiry(0L)
        // Through storeBsin, this calls onBsinChange with an empty string.
        storeBsin("")
        storeAdvertisementId("")
        storeBearerTokenLastSyncTime(0L)
        storeFirebasePushToken("")
        storeFirstEvent(false)
        storeInstanceId("")
        storeUid("")
    }

    override suspend fun clear() {
        // Removes every key, including feature flags, the configuration and the auth key IV, which
        // clearUserData keeps.
        dataPref.edit { prefs ->
            prefs.clear()
        }
    }

    override suspend fun setFeatureFlag(key: String, state: FeatureFlagState) {
        // The key is built from the caller's string on each call and shares the file with the
        // fixed keys. Only the flag's int state is stored.
        dataPref.edit { prefs ->
            prefs[intPreferencesKey(key)] = state.state
        }
    }

    override suspend fun getFeatureFlag(key: String): FeatureFlagState {
        val prefs = dataPref.data.first()
        // This is null when the flag was never set. FeatureFlagState.fromState decides what that
        // maps to.
        val state = prefs[intPreferencesKey(key)]
        return FeatureFlagState.fromState(state)
    }

    override suspend fun storeConfiguration(config: ZTConfig) {
        // The config is turned into JSON before the edit, so the transaction only writes one
        // string.
        val json = config.toJson()
        dataPref.edit { prefs ->
            prefs[pref_zt_configuration] = json.toString()
        }
    }

    override suspend fun getConfiguration(): ZTConfig? {
        val jsonStr = dataPref.data.first()[pref_zt_configuration]
        // A missing or empty string gives null. A malformed string makes the JSONObject
        // constructor throw JSONException.
        return if (!jsonStr.isNullOrEmpty()) {
            ZTConfig.fromJson(JSONObject(jsonStr))
        } else
            null
    }
}
