/*
 * Builds the user identity use case from the shared datastore manager and a repository over
 * ZTRestClient. provideDispatcher creates a fresh ZTIOScope on a new SupervisorJob on every call.
 */
package net.dorletia.app.zetacore.user

import android.content.Context
import kotlinx.coroutines.SupervisorJob
import net.dorletia.app.zetacore.common.ZTIOScope
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import net.dorletia.app.zetacore.network.ZTRestClient

internal object ZTUserFactory {

    fun provideUserIdentityUseCase(context: Context): ZTUserIdentityUseCase =
        ZTUserIdentityUseCaseImpl(
            context,
            ZTAndroidDataDataStoreManager,
            ZTUserIdentityRepositoryImpl(ZTRestClient)
        )

    fun provideDispatcher() = ZTIOScope(SupervisorJob())

}
