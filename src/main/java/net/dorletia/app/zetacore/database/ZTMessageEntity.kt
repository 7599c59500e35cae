package net.dorletia.app.zetacore.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * [ZTMessageEntity] - This data class is used to create entity table in room library.
 */
@Entity(
    tableName = "zt_message_entity",
    indices = [
        Index(value = ["messageId"], unique = true)
    ]
)
/**
 * messageId is unique, so inserting a second row with the same messageId conflicts, failing or
 * replacing the earlier row depending on the insert strategy.
 */
data class ZTMessageEntity(

    // The primary key associated with the entity object
    @PrimaryKey(autoGenerate = true)
    val id: Int?,

    val createdDate: Long,

    // The uuid associated with the user
    val uid: String,

    // The constant bsin key
    val bsin: String,

    // unique id of the message
    val messageId: String,

    // client data in string format
    val messageData: String,

    val messageType: String,

    val expiry: Long?,

    val status: ZTMessageStatus,

    val tags: String,
)
