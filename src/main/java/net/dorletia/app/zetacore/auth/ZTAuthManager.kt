/*
 * Public auth entry point as a singleton that forwards calls to a use case from ZTAuthFactory.
 * Each getter and setAuthKey is gated on isEnabled() from ZTComponent, while init is forwarded
 * regardless, so it runs even when the component is disabled.
 */
package net.dorletia.app.zetacore.auth

import android.content.Context
import androidx.annotation.VisibleForTesting
import net.dorletia.app.zetacore.ZTConfig
import net.dorletia.app.zetacore.common.ZTComponent

object ZTAuthManager : ZTComponent(), ZTAuth {
    /**
     * Set when the object initializes; tests replace it through setUseCase.
     */
    private var useCase: ZTAuthCase = ZTAuthFactory.provideUseCase()

    override fun init(ztConfig: ZTConfig): Boolean {
        return useCase.init(ztConfig)
    }

    /**
     * When disabled, getters return an empty string.
     */
    override suspend fun getBearerToken(): String {
        return if (isEnabled()) {
            useCase.getBearerToken()
        } else {
            ""
        }
    }

    override suspend fun getAuthKey(): String {
        return if (isEnabled()) {
            useCase.getAuthKey()
        } else {
            ""
        }
    }

    override suspend fun getSiteId(): String {
        return if (isEnabled()) {
            useCase.getSiteId()
        } else {
            ""
        }
    }

    /**
     * When disabled, the key is dropped silently rather than stored.
     */
    override suspend fun setAuthKey(context: Context, authKey: String) {
        if (isEnabled()) {
            useCase.setAuthKey(context, authKey)
        }
    }

    @VisibleForTesting
    internal fun setUseCase(useCase: ZTAuthCase) {
        this.useCase = useCase
    }
}
