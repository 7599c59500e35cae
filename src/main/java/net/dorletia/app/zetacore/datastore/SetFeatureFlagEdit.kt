/*
 * Builds an edit that stores the flag's int state under an int key named after featureName, so
 * setting the same feature again overwrites its earlier state.
 */
package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

import net.dorletia.app.zetacore.feature_flag.FeatureFlagState

internal fun setFeatureFlagEdit(
    featureName: String,
    featureFlagState: FeatureFlagState
): suspend (MutablePreferences) -> Unit = { it[intPreferencesKey(featureName)] = featureFlagState.state }
