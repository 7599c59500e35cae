package net.dorletia.app.zetacore.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * [ZTCacheEntityDao] - This is interface for executing all operation required to perform in room library to database table.
 */
@Dao
interface ZTCacheEntityDao {

    /**
     * With REPLACE, a null id gets a newly generated id, while an existing id deletes the old row
     * and inserts this one. Returned row ids follow argument order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg data: ZTCacheEntity): List<Long>

    /**
     * Rows are matched by id, so an entity whose id is null or not stored changes nothing.
     */
    @Update
    fun update(dataEntity: ZTCacheEntity)

    /**
     * getData(): fetch all the entity which status is not SUCCESS and order by ID descending
     */
    @Query("SELECT * FROM zt_cache_entity WHERE zt_cache_entity.syncStatus != 'SUCCESS' ORDER BY id DESC")
    fun getData(): Flow<List<ZTCacheEntity>>

    /**
     * getUserEventData(): fetch all the entity which is (status is not SUCCESS and eventType is EVENT) or eventType is
     * COMMUNICATION_TRACKER_EVENT and order by createDate ascending
     */
    @Query(
        "SELECT * FROM zt_cache_entity WHERE zt_cache_entity.syncStatus != " +
                "'SUCCESS' and zt_cache_entity.eventType='EVENT' or " +
                "zt_cache_entity.eventType='COMMUNICATION_TRACKER_EVENT' " +
                " ORDER BY zt_cache_entity.createdDate ASC"
    )
    /**
     * AND binds before OR, so COMMUNICATION_TRACKER_EVENT rows come back whatever their
     * syncStatus, including SUCCESS. Only EVENT rows are filtered by status, and adding
     * parentheses would change which rows return.
     */
    fun getUserEventData(): Flow<List<ZTCacheEntity>>

    /**
     * getUserEventDataList(): fetch all the entity which is (status is not SUCCESS and eventType is EVENT) or eventType is
     * COMMUNICATION_TRACKER_EVENT and order by createDate ascending
     */
    @Query(
        "SELECT * FROM zt_cache_entity WHERE zt_cache_entity.syncStatus != " +
                "'SUCCESS' and zt_cache_entity.eventType='EVENT' or " +
                "zt_cache_entity.eventType='COMMUNICATION_TRACKER_EVENT' " +
                " ORDER BY zt_cache_entity.createdDate ASC"
    )
    /**
     * Same query as getUserEventData, read once instead of observed, so it must be called off the
     * main thread.
     */
    fun getUserEventDataList(): List<ZTCacheEntity>

    /**
     * getUserNewEventData(): fetch all the entity which is (status is not SUCCESS and eventType is EVENT) or (eventType is
     * COMMUNICATION_TRACKER_EVENT and lastSyncTime is 0), and order by createDate ascending
     */
    @Query(
        "SELECT * FROM zt_cache_entity WHERE zt_cache_entity.syncStatus != " +
                "'SUCCESS' and zt_cache_entity.eventType='EVENT' or " +
                "zt_cache_entity.eventType='COMMUNICATION_TRACKER_EVENT' " +
                "and zt_cache_entity.lastSyncTime=0 " +
                "ORDER BY zt_cache_entity.createdDate ASC"
    )
    /**
     * By precedence, lastSyncTime=0 limits only the tracker rows, and unsynced EVENT rows are
     * returned whatever their lastSyncTime.
     */
    fun getUserNewEventData(): Flow<List<ZTCacheEntity>>

    /**
     * getUserPropertyData(): fetch all the entity which is (status is not SUCCESS and eventType is USER_PROPERTY or
     * USER_NEW_SESSION), and order by createDate ascending
     */
    @Query(
        "SELECT * FROM zt_cache_entity WHERE zt_cache_entity.syncStatus != " +
                "'SUCCESS' and (zt_cache_entity.eventType='USER_PROPERTY' or " +
                "zt_cache_entity.eventType='USER_NEW_SESSION') ORDER BY " +
                "zt_cache_entity.createdDate ASC"
    )
    fun getUserPropertyData(): Flow<List<ZTCacheEntity>>

    /**
     * getUserNewPropertyData(): fetch all the entity which is (status is not SUCCESS and eventType is USER_PROPERTY or
     * USER_NEW_SESSION) and lastSyncTime is 0, and order by createDate ascending
     */
    @Query(
        "SELECT * FROM zt_cache_entity WHERE zt_cache_entity.syncStatus != " +
                "'SUCCESS' and (zt_cache_entity.eventType='USER_PROPERTY' or " +
                "zt_cache_entity.eventType='USER_NEW_SESSION') and " +
                "zt_cache_entity.lastSyncTime=0 ORDER BY " +
                "zt_cache_entity.createdDate ASC"
    )
    /**
     * The parentheses make the status check cover both types, so SUCCESS rows never appear here.
     */
    fun getUserNewPropertyData(): Flow<List<ZTCacheEntity>>

    /**
     * insert(): insert new entry in ZTCacheEntity
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: ZTCacheEntity): Long

    /**
     * insertList(): insert the list of entries in ZTCacheEntity
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertList(data: List<ZTCacheEntity>): List<Long>

    /**
     * getAll(): fetch all the entity
     */
    @Query("SELECT * FROM zt_cache_entity")
    fun getAll(): List<ZTCacheEntity>

    /**
     * delete(): delete ZTCacheEntity from table
     */
    @Delete
    fun delete(data: ZTCacheEntity)

    /**
     * deleteAll(): delete all ZTCacheEntity from table
     *
     * It deletes only the data and does not reset the primary key.
     */
    @Query("DELETE FROM zt_cache_entity")
    fun deleteAll()
}
