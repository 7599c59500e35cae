/*
 * Sync progress states, stored in the database by name via ZTSyncStatusConverter.
 */
package net.dorletia.app.zetacore.database

enum class ZTSyncStatus {
    CREATED,
    SYNCING,
    SUCCESS,
    FAILED
}
