/*
 * Room type converter storing ZTMessageStatus as its name; valueOf throws on any unknown stored
 * string.
 */
package net.dorletia.app.zetacore.database

import androidx.room.TypeConverter

class ZTMessageStatusConverter {
    @TypeConverter
    fun fromMessageStatus(status: ZTMessageStatus) = status.name
    @TypeConverter
    fun toMessageStatus(name: String) = ZTMessageStatus.valueOf(name)
}
