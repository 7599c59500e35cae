/*
 * Builds an edit that records the given Long time under pref_bearer_token_expiry_key, replacing
 * any earlier value.
 */
package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun storeBearerTokenExpiryEdit(time: Long): suspend (MutablePreferences) -> Unit =
    { it[ZTAndroidDataDataStoreManager.pref_bearer_token_expiry_key] = time }
