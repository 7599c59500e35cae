package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**Instance ID Edits**/
internal fun ZTAndroidDataDataStoreManager.storeInstanceIdEdit(
    instanceId:String
):suspend (MutablePreferences)-> Unit = {
    it[pref_instance_id] = instanceId
}
