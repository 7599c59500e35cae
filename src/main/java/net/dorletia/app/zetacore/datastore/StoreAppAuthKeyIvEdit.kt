/*
 * Builds an edit that saves the iv under pref_auth_secure_initial_vector, replacing any earlier
 * value.
 */
package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun storeAppAuthKeyIvEdit(iv: String): suspend (MutablePreferences) -> Unit =
    { it[ZTAndroidDataDataStoreManager.pref_auth_secure_initial_vector] = iv }
