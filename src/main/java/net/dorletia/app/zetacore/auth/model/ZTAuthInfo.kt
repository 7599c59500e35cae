/*
 * Stored token plus its lifetime and refresh time.
 */
package net.dorletia.app.zetacore.auth.model

import net.dorletia.app.zetacore.common.ZTSystem

internal data class ZTAuthInfo(
    val token: String,
    val expires: Long,
    val lastRefresh: Long
){
    /**
     * Expires is in seconds: a value of 60 means expired once more than 60000 ms pass after
     * lastRefresh; an empty token is always expired.
     */
    val isExpired: Boolean
        get() = (ZTSystem.currentTimeMillis() - lastRefresh) > (expires * 1000) || token.isEmpty()
}
