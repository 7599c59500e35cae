/*
 * Builds an edit that writes the token under pref_token_key, replacing any earlier value.
 */
package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun storeBearerTokenEdit(token: String): suspend (MutablePreferences) -> Unit =
    { it[ZTAndroidDataDataStoreManager.pref_token_key] = token }
