package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Store the last event sync time
 */
internal fun ZTAndroidDataDataStoreManager.storeLastEventSyncTimeEdit(
    time:Long
):suspend (MutablePreferences)-> Unit = {
    it[pref_last_sync_event_time] = time
}
