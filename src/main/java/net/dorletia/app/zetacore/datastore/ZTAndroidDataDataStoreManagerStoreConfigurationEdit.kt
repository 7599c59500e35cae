/*
 * Builds a DataStore preferences edit that saves a configuration JSON object as text.
 */
package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

/**
 * Nothing is written until the returned lambda is invoked on mutable preferences.
 */
internal fun ZTAndroidDataDataStoreManager.storeConfigurationEdit(
    dataConfiguration: JSONObject,
):suspend (MutablePreferences)-> Unit = {
    it[pref_zt_configuration] = dataConfiguration.toString()
}
