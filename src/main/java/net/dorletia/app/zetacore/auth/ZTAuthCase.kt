/*
 * Contract behind ZTAuthManager, which always forwards init here but forwards the other calls only
 * when enabled.
 */
package net.dorletia.app.zetacore.auth

import android.content.Context
import net.dorletia.app.zetacore.ZTConfig

interface ZTAuthCase {
    fun init(ztConfig: ZTConfig): Boolean
    suspend fun getBearerToken(): String
    suspend fun getAuthKey(): String
    suspend fun getSiteId(): String
    suspend fun setAuthKey(context: Context, authKey: String)
}
