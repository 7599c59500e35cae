/*
 * Wires the auth layers together: the use case gets a repository backed by ZTRestClient and the
 * shared data-store manager, and each call builds a fresh repository.
 */
package net.dorletia.app.zetacore.auth

import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import net.dorletia.app.zetacore.network.ZTRestClient

internal object ZTAuthFactory {
    fun provideUseCase(): ZTAuthCase {
        return ZTAuthCaseImpl(provideNetworkRepository(), ZTAndroidDataDataStoreManager)
    }

    fun provideNetworkRepository(): ZTAuthRepository {
        return ZTAuthRepositoryImpl(ZTRestClient)
    }
}
