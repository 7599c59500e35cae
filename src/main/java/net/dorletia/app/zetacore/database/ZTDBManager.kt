package net.dorletia.app.zetacore.database

import android.content.Context
import androidx.room.Room

/**
 * ZTDBManager: initialize and return db instance variable which is used to get dao class
 */
object ZTDBManager {
    lateinit var db: ZTDatabase

    /**
     * Only the first call builds the database, and reading db before any call throws.
     */
    fun init(context: Context) {
        if (!this::db.isInitialized) {
            db = Room.databaseBuilder(
                context,
                ZTDatabase::class.java, "zeta_core_database"
            ).build()
        }
    }
}
