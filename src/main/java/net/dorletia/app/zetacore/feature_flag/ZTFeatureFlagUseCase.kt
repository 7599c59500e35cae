/*
 * Declares the feature-flag operations offered to callers: start-up setup, refresh, the enabled
 * query and client-side disabling.
 */
package net.dorletia.app.zetacore.feature_flag

import android.content.Context

interface ZTFeatureFlagUseCase {

    fun init(context: Context)

    suspend fun fetchFeatureFlag()

    suspend fun isEnabled(featureName: String) : Boolean

    suspend fun disableFeature(featureName: String)
}
