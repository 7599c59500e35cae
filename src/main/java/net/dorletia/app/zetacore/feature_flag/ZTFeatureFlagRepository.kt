/*
 * Data-layer contract whose suspend methods fetch flags, check one flag by name, or disable it
 * locally.
 */
package net.dorletia.app.zetacore.feature_flag

import android.content.Context

interface ZTFeatureFlagRepository {
    fun init(context: Context)
    suspend fun fetchFeatureFlag()
    suspend fun isEnabled(featureName: String): Boolean
    suspend fun disableFeature(featureName: String)
}
