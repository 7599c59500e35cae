package net.dorletia.app.zetacore.datastore

import androidx.datastore.preferences.core.MutablePreferences
import net.dorletia.app.zetacore.network.ZTOptInStatus

/** Opt In Status**/
internal fun ZTAndroidDataDataStoreManager.storeOptInStatusEdit(
    status: ZTOptInStatus
):suspend (MutablePreferences)-> Unit = {
    it[pref_opt_in_status] = status.name
}
