/*
 * Builds an edit that writes the given key under pref_app_auth_key, replacing any earlier value.
 */
package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun storeAppAuthKeyEdit(key: String): suspend (MutablePreferences) -> Unit =
    { it[ZTAndroidDataDataStoreManager.pref_app_auth_key] = key }
