/*
 * Error codes: negatives for client-side failures, HTTP statuses for server responses.
 */
package net.dorletia.app.zetacore.constants

internal object ZTLibErrorConstants {

    // Error Code
    const val URL_MALFUNCTION = -4
    const val NETWORK_ERROR: Int = -3
    const val GENERIC_ERROR: Int = -2
    /**
     * An inclusive range, so any status from 500 to 599 matches with in.
     */
    val SERVER_DOWN_ERROR: IntRange = 500..599
    const val AUTH_TOKEN_ERROR: Int = 401
}
