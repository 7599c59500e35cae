/*
 * Defines the Room database for the cache and message tables at schema version 3, registering the
 * enum converters and exposing one DAO per table. Upgrades from versions 1 and 2 run as automatic
 * migrations that share one spec, which renames the cache table's uuid column to uid.
 */
package net.dorletia.app.zetacore.database

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RenameColumn
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.AutoMigrationSpec
import org.jetbrains.annotations.ApiStatus

/**
 * Auto migrations need exportSchema set to true, since Room builds them by comparing the exported
 * schema of each version.
 */
@Database(
    entities = [ZTCacheEntity::class, ZTMessageEntity::class],
    version = 3,
    exportSchema = true,
    autoMigrations = [
        AutoMigration(from = 1, to = 2, spec = ZTDatabase.AutoMigration::class),
        AutoMigration(from = 2, to = 3, spec = ZTDatabase.AutoMigration::class)
    ]
)
@TypeConverters(
    ZTEventConverter::class, ZTPriorityConverter::class,
    ZTSyncStatusConverter::class, ZTMessageStatusConverter::class
)
@ApiStatus.Internal
abstract class ZTDatabase : RoomDatabase() {

    // Method to return dao object in which all queries are added
    abstract fun getCacheEntityDao(): ZTCacheEntityDao

    // Method to return dao object in which all queries are added
    abstract fun getMessageEntityDao(): ZTMessageEntityDao

    @RenameColumn(
        tableName = "zt_cache_entity",
        fromColumnName = "uuid",
        toColumnName = "uid",
    )
    class AutoMigration : AutoMigrationSpec
}
