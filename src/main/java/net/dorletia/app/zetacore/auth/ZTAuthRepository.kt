package net.dorletia.app.zetacore.auth

import net.dorletia.app.zetacore.auth.model.ZTAuthRequest
import net.dorletia.app.zetacore.auth.model.ZTAuthResponse
import net.dorletia.app.zetacore.common.ZTResult

interface ZTAuthRepository {
    /**
     * The result is nullable, but ZTAuthRepositoryImpl always returns a non-null ZTResult.
     */
    suspend fun getToken(request: ZTAuthRequest): ZTResult<ZTAuthResponse>?
}
