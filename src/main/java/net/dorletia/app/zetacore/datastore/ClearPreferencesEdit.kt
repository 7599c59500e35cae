/*
 * Edit lambda that removes every key from the preferences it is given, leaving them empty.
 */
package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal val ClearPreferencesEdit: suspend (MutablePreferences) -> Unit = { it.clear() }
