/*
 * Forwards each ZTFeatureFlagUseCase call unchanged to the injected ZTFeatureFlagRepository and
 * adds no logic of its own, so behaviour and suspension all come from the repository
 * implementation.
 */
package net.dorletia.app.zetacore.feature_flag

import android.content.Context

class ZTFeatureFlagUseCaseImpl(private val ztFeatureFlagRepository: ZTFeatureFlagRepository) :
    ZTFeatureFlagUseCase {
    override fun init(context: Context) = ztFeatureFlagRepository.init(context)

    override suspend fun fetchFeatureFlag() = ztFeatureFlagRepository.fetchFeatureFlag()

    override suspend fun isEnabled(featureName: String): Boolean = ztFeatureFlagRepository.isEnabled(featureName)

    override suspend fun disableFeature(featureName: String) = ztFeatureFlagRepository.disableFeature(featureName)
}
