/*
 * Network seam for fetching an auth token, with success or failure wrapped in a ZTResult.
 */
package net.dorletia.app.zetacore.auth

import net.dorletia.app.zetacore.auth.model.ZTAuthRequest
import net.dorletia.app.zetacore.auth.model.ZTAuthResponse
import net.dorletia.app.zetacore.common.ZTResult

internal interface ZTAuthRepository {
    suspend fun getToken(request: ZTAuthRequest): ZTResult<ZTAuthResponse>
}
