/*
 * Singleton entry point for feature flags that runs each call to the use case in a coroutine on
 * ztComponentScope, so callers never wait. init sets that scope and initializes the use case, and
 * any later init call returns at once.
 */
package net.dorletia.app.zetacore.feature_flag

import android.content.Context
import kotlinx.coroutines.launch
import net.dorletia.app.zetacore.common.ZTComponent

internal object ZTFeatureFlagManagerImpl: ZTComponent(), ZTFeatureFlagManager {
    private var isInitialized = false
    var ztFeatureFlagUseCase: ZTFeatureFlagUseCase = ZTFeatureFlagFactory.provideUseCase()

    override fun init(context: Context) {
        if(isInitialized) return // Return early if already initialized
        ztComponentScope = ZTFeatureFlagFactory.provideDispatcher()
        ztFeatureFlagUseCase.init(context)
        isInitialized = true
    }

    override fun fetchFeatureFlag() {
        ztComponentScope.launch {
            ztFeatureFlagUseCase.fetchFeatureFlag()
        }
    }

    override fun isEnabled(featureName: String, callback: (Boolean) -> Unit) {
        ztComponentScope.launch {
            val result = ztFeatureFlagUseCase.isEnabled(featureName)
            // The answer reaches the caller only through this callback, invoked from inside the
            // launched coroutine.
            callback(result)
        }
    }

    override fun disableFeature(featureName: String) {
        ztComponentScope.launch {
            ztFeatureFlagUseCase.disableFeature(featureName)
        }
    }

}
