package net.dorletia.app.zetacore.auth

import android.content.Context
import net.dorletia.app.zetacore.ZTConfig

/**
 * Auth operations for callers; a missing token, key or site id is an empty string.
 */
interface ZTAuth {
    fun init(ztConfig: ZTConfig): Boolean
    suspend fun getBearerToken(): String
    suspend fun getAuthKey(): String
    suspend fun getSiteId(): String
    suspend fun setAuthKey(context: Context, authKey: String)
}
