/*
 * String constant for the messageType column, matching the 'IN_APP' literal in DAO queries.
 */
package net.dorletia.app.zetacore.database

object ZTMessageType {
    const val IN_APP = "IN_APP"
}
