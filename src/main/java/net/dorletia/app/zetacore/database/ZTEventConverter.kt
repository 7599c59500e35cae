package net.dorletia.app.zetacore.database

import androidx.room.TypeConverter

/**
 * [ZTEventConverter] - This class is used to convert ZTEventType into string and vice versa.
 */
class ZTEventConverter {
    // Method to convert ZTEventType into string
    @TypeConverter
    fun fromEvent(eventType: ZTEventType): String = eventType.name

    // Method to convert string into ZTEventType
    @TypeConverter
    fun toEvent(name: String): ZTEventType = ZTEventType.valueOf(name)
}
