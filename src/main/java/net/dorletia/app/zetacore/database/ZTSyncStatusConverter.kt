/*
 * Room converter mapping ZTSyncStatus to and from its name; renaming a constant breaks reading
 * rows already stored.
 */
package net.dorletia.app.zetacore.database

import androidx.room.TypeConverter

class ZTSyncStatusConverter {
    @TypeConverter
    fun fromSyncStatus(syncStatus: ZTSyncStatus) = syncStatus.name
    @TypeConverter
    fun toSyncStatus(name: String) = ZTSyncStatus.valueOf(name)
}
