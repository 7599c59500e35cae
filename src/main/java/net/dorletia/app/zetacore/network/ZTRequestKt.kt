/*
 * Converts a ZTRequest into a database cache row by serialising the request to JSON and storing it
 * with queueing metadata, so ZTRequest.fromJson can rebuild it later. By default a new row is
 * CREATED, has STANDARD priority and a retry count of 1, and is created at the current time.
 */
@file:JvmName("ZTRequestKt")

package net.dorletia.app.zetacore.network

import net.dorletia.app.zetacore.common.ZTSystem
import net.dorletia.app.zetacore.database.ZTCacheEntity
import net.dorletia.app.zetacore.database.ZTEventType
import net.dorletia.app.zetacore.database.ZTPriority
import net.dorletia.app.zetacore.database.ZTSyncStatus

internal fun ZTRequest.toCacheEntity(
    bsin: String,
    uid: String,
    eventType: ZTEventType = ZTEventType.EVENT,
    synStatus: ZTSyncStatus = ZTSyncStatus.CREATED,
    priority: ZTPriority = ZTPriority.STANDARD,
    count: Int = 1,
    createdAt: Long = ZTSystem.currentTimeMillis(),
    updatedAt: Long = 0L,
    extra: String?
): ZTCacheEntity {
    val content = this.toJson()
    // The id is null so the database assigns one; addRequest copies the inserted id back into the
    // row.
    return ZTCacheEntity(
        id = null,
        uid = uid,
        bsin = bsin,
        requestData = content,
        eventType = eventType,
        priority = priority,
        syncStatus = synStatus,
        retryCount = count,
        createdDate = createdAt,
        lastSyncTime = updatedAt,
        tag = extra
    )
}
