/*
 * Keeps three things in agreement: the in-memory featureFlagMap, the flag states saved in
 * dataStore, and the per-feature switches in ZTRequestManager. init and fetchFeatureFlag push each
 * map entry to the store or the request manager. disableFeature records a client-side disable that
 * later fetches leave alone. isEnabled reads only the stored state, not the map.
 */
package net.dorletia.app.zetacore.feature_flag

import android.content.Context
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.dorletia.app.zetacore.common.ZTIOScope
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import net.dorletia.app.zetacore.datastore.ZTAndroidDataStore
import net.dorletia.app.zetacore.network.ZTNetworkClient
import net.dorletia.app.zetacore.network.ZTRequestManager

class ZTFeatureFlagRepositoryImpl(private val ztNetworkClient: ZTNetworkClient) :
    ZTFeatureFlagRepository {

    /**
     * SupervisorJob keeps one failing init coroutine from cancelling the others launched on this
     * scope.
     */
    private var ztioScope = ZTIOScope(SupervisorJob())
    internal var dataStore: ZTAndroidDataStore = ZTAndroidDataDataStoreManager
    internal var featureFlagMap = hashMapOf<String, Boolean>()

    override fun init(context: Context) {
        for ((k, v) in featureFlagMap) {
            // Each entry gets its own coroutine, so init returns before any stored state is read,
            // and entries finish in no fixed order.
            ztioScope.launch {
                val dataStoreState = dataStore.getFeatureFlag(k)
                if (dataStoreState == FeatureFlagState.REMOTE_DISABLED || dataStoreState == FeatureFlagState.CLIENT_DISABLED) {
                    featureFlagMap[k] = false
                    ZTRequestManager.enableDisableFeatureInstance(k, false)
                } else {
                    ZTRequestManager.enableDisableFeatureInstance(k, v)
                }
            }
        }
    }

    override suspend fun fetchFeatureFlag() {
        featureFlagMap.forEach { (k, v) ->
            val dataStoreState = dataStore.getFeatureFlag(k)
            // A client disable takes priority over remote values. For example, a stored
            // CLIENT_DISABLED with a map value of true leaves both the store and the request
            // manager untouched.
            if (dataStoreState != FeatureFlagState.CLIENT_DISABLED){
                dataStore.setFeatureFlag(
                    k,
                    state = if (v) FeatureFlagState.REMOTE_ENABLED else FeatureFlagState.REMOTE_DISABLED
                )
                ZTRequestManager.enableDisableFeatureInstance(k, v)
            }
        }
    }

    override suspend fun isEnabled(featureName: String): Boolean =
        dataStore.getFeatureFlag(featureName).isFeatureEnabled

    /**
     * Writes the store first, so a later fetchFeatureFlag sees CLIENT_DISABLED and skips this
     * feature.
     */
    override suspend fun disableFeature(featureName: String) {
        dataStore.setFeatureFlag(featureName, FeatureFlagState.CLIENT_DISABLED)
        featureFlagMap[featureName] = false
        ZTRequestManager.enableDisableFeatureInstance(featureName, false)
    }
}
