package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Store the user ID
 */
internal fun ZTAndroidDataDataStoreManager.storeUidEdit(
    uid:String
):suspend (MutablePreferences)-> Unit = {
    it[pref_user_uid] = uid
}
