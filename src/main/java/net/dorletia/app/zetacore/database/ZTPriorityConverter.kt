/*
 * Room converter storing ZTPriority by name; unknown names make valueOf throw
 * IllegalArgumentException.
 */
package net.dorletia.app.zetacore.database

import androidx.room.TypeConverter

class ZTPriorityConverter {
    @TypeConverter
    fun fromPriority(priority: ZTPriority) = priority.name
    @TypeConverter
    fun toPriority(name: String) = ZTPriority.valueOf(name)
}
