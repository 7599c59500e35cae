package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**Store the Firebase Push Token Edit**/
internal fun ZTAndroidDataDataStoreManager.storeFirebasePushTokenEdit(
    deviceToken:String,
):suspend (MutablePreferences)-> Unit = {
    it[pref_firebase_push_token] = deviceToken
}
