package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences
import net.dorletia.app.zetacore.network.ZTRegion

/**
 * Store the Region
 */
internal fun ZTAndroidDataDataStoreManager.storeRegionEdit(
    region: ZTRegion
):suspend (MutablePreferences)-> Unit = {
    it[pref_user_region] = region.name
}
