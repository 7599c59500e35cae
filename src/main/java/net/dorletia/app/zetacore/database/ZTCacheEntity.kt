package net.dorletia.app.zetacore.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * [ZTCacheEntity] - This data class is used to create entity table in room library.
 */
@Entity(tableName = "zt_cache_entity")
data class ZTCacheEntity(

    // The primary key associated with the entity object
    @PrimaryKey(autoGenerate = true)
    val id: Long?,

    // The uuid associated with the user
    val uid: String,

    // The constant bsin key
    val bsin: String,

    // client data in string format
    val requestData: String,

    // contain about type of request
    val eventType: ZTEventType,

    // tells us about request priority
    val priority: ZTPriority,

    // the status of request whether its done, fail and other provided status in ZTSyncStatus Enum Class
    val syncStatus: ZTSyncStatus,

    // the count how many times zeta core try to request if first one got failed
    val retryCount: Int,

    // it contain the time when data requested for the first time
    val createdDate: Long,

    // time of the last sync; the "new" queries treat 0 as not yet synced
    val lastSyncTime: Long,

    val tag: String?
)
