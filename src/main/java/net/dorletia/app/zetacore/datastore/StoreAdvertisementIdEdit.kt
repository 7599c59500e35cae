/*
 * Builds an edit that writes the given id under pref_aid, replacing any earlier value.
 */
package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun storeAdvertisementIdEdit(id: String): suspend (MutablePreferences) -> Unit =
    { it[ZTAndroidDataDataStoreManager.pref_aid] = id }
