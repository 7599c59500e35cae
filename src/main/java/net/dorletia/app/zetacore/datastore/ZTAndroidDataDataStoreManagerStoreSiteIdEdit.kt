package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Site ID Storage
 */
internal fun ZTAndroidDataDataStoreManager.storeSiteIdEdit(
    siteId:String
):suspend (MutablePreferences)-> Unit = {
    it[pref_site_id] = siteId
}
