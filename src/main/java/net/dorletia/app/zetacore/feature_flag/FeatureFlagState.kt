package net.dorletia.app.zetacore.feature_flag

/**
 * state is the numeric code fromState matches. Only REMOTE_ENABLED reports the feature as enabled.
 */
enum class FeatureFlagState(val state: Int, val isFeatureEnabled: Boolean) {
    /**
     * - Feature is disabled by remote.
     */
    REMOTE_DISABLED(1, false),

    /**
     * - Use case: An in-app flag to check if a feature is enabled.
     */
    REMOTE_ENABLED(2, true),

    /**
     * - Locally disabling the feature
     */
    CLIENT_DISABLED(3, false);

    companion object {
        /**
         * Falls back to [REMOTE_ENABLED] when the state is null or unknown.
         */
        fun fromState(integer: Int?): FeatureFlagState {
            // Codes must stay unique, since the first entry with a matching state wins.
            return FeatureFlagState.entries
                .firstOrNull { integer != null && it.state == integer }
                ?: REMOTE_ENABLED
        }
    }
}
