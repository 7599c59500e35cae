package net.dorletia.app.zetacore.auth

import android.content.Context
import net.dorletia.app.zetacore.ZTConfig

/**
 * Auth operations for callers; token, key and site id may be null.
 */
interface ZTAuth {
    fun init(ztConfig: ZTConfig): Boolean
    suspend fun getBearerToken(): String?
    suspend fun getAuthKey(): String?
    suspend fun getSiteId(): String?
    suspend fun setAuthKey(context: Context, authKey: String)
}
