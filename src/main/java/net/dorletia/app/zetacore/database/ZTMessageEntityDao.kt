/*
 * Room data access for the zt_message_entity table: overwrite-on-conflict inserts, plain and
 * observable reads filtered by message type and status, status updates and deletes. Status
 * literals such as 'NEW' match because ZTMessageStatusConverter stores each status as its enum
 * name.
 */
package net.dorletia.app.zetacore.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import net.dorletia.app.zetacore.common.ZTSystem

@Dao
interface ZTMessageEntityDao {
    /**
     * Returns one row id per message, in argument order; a row whose key clashes is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg messages: ZTMessageEntity): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(message: ZTMessageEntity): Long

    @Query("SELECT * FROM zt_message_entity")
    fun getMessages(): List<ZTMessageEntity>

    @Query("SELECT * FROM zt_message_entity where messageType='IN_APP'")
    fun getInAppMessages(): List<ZTMessageEntity>

    /**
     * Room re-emits this list on each table change, so rows drop out once their status leaves NEW.
     */
    @Query("SELECT * FROM zt_message_entity WHERE status='NEW' and messageType='IN_APP'")
    fun getInAppMessageFlow(): Flow<List<ZTMessageEntity>>

    @Query("SELECT * FROM zt_message_entity WHERE messageId = :messageId")
    fun getMessage(messageId: String): List<ZTMessageEntity>

    @Query("SELECT * FROM zt_message_entity WHERE id=:id")
    fun getMessage(id: Int): List<ZTMessageEntity>

    @Query("UPDATE zt_message_entity SET status=:status WHERE messageId=:messageId")
    fun updateMessageStatus(messageId: String, status: ZTMessageStatus)

    @Query("DELETE FROM zt_message_entity")
    fun deleteAll()

    @Query("DELETE FROM zt_message_entity WHERE messageId=:messageId")
    fun deleteMessage(messageId: String)

    /**
     * Rows with a null expiry are kept, since a NULL comparison is never true; the default time is
     * read at each call.
     */
    @Query("DELETE FROM zt_message_entity WHERE messageType='IN_APP' and expiry<:expiryTime")
    fun deleteExpiredInAppMessages(expiryTime: Long = ZTSystem.currentTimeMillis())

    /**
     * Filters NEW in-app rows in memory, deletes each by messageId and returns those ids, or an
     * empty list if none.
     */
    fun deleteUnReadInAppMessages(): List<String> {
        val deletedIds = mutableListOf<String>()
        val messages = getInAppMessages()
            .filter {
                it.status == ZTMessageStatus.NEW
            }

        messages.forEach {
            deleteMessage(it.messageId)
            deletedIds.add(it.messageId)
        }

        return deletedIds
    }
}
