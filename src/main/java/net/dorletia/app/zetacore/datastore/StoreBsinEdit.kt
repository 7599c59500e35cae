/*
 * Builds an edit that writes the given bsin under pref_bsin_key, replacing any earlier value.
 */
package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun storeBsinEdit(bsin: String): suspend (MutablePreferences) -> Unit =
    { it[ZTAndroidDataDataStoreManager.pref_bsin_key] = bsin }
