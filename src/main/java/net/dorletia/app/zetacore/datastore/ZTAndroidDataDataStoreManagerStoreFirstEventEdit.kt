package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Store the first event
 */
internal fun ZTAndroidDataDataStoreManager.storeFirstEventEdit(
    isEventSend:Boolean,
):suspend (MutablePreferences)-> Unit = {
    it[pref_first_event_send] = isEventSend
}
