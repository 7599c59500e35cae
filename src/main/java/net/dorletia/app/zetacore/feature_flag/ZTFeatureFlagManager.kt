package net.dorletia.app.zetacore.feature_flag

import android.content.Context

interface ZTFeatureFlagManager {
    /**
     * Call before the other methods. The implementation launches them on a scope that init sets
     * up.
     */
    fun init(context: Context)
    /**
     * Fetches the current feature flag configuration.
     */
    fun fetchFeatureFlag()

    /**
     * Checks if a feature is enabled.
     *
     * @param featureName The name of the feature to check.
     * @param callback A callback function to handle the result, which will be `true` if the feature is enabled, or `false` otherwise.
     */
    fun isEnabled(featureName: String, callback: (Boolean) -> Unit)

    /**
     * Locally disables a feature.
     *
     * @param featureName The name of the feature to disable.
     */
    fun disableFeature(featureName: String)
}
