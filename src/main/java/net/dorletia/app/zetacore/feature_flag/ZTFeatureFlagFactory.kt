/*
 * Wires the feature flag objects by hand. The use case wraps a repository backed by ZTRestClient,
 * and each provideDispatcher call returns a new ZTIOScope on a SupervisorJob.
 */
package net.dorletia.app.zetacore.feature_flag

import kotlinx.coroutines.SupervisorJob
import net.dorletia.app.zetacore.common.ZTIOScope
import net.dorletia.app.zetacore.network.ZTRestClient

object ZTFeatureFlagFactory {

    fun provideUseCase(): ZTFeatureFlagUseCase {
        return ZTFeatureFlagUseCaseImpl(provideRepository())
    }

    private fun provideRepository(): ZTFeatureFlagRepository {
        return ZTFeatureFlagRepositoryImpl(ZTRestClient)
    }

    fun provideDispatcher(): ZTIOScope {
        return ZTIOScope(SupervisorJob())
    }

}
