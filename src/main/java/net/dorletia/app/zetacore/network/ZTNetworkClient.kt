/*
 * Sends a ZTRequest asynchronously and returns the response wrapped in ZTResult.
 */
package net.dorletia.app.zetacore.network

import net.dorletia.app.zetacore.common.ZTResult

interface ZTNetworkClient {
    suspend fun execute(request: ZTRequest): ZTResult<ZTResponse>
}
