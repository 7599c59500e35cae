/*
 * Lifecycle states of a stored message, saved in the database as their names.
 */
package net.dorletia.app.zetacore.database

enum class ZTMessageStatus {
    NEW,
    READ,
    DISMISSED
}
