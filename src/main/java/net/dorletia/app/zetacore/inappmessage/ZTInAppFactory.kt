/*
 * Builds the in-app message object graph by hand. provideInAppUseCase is the entry point: it
 * creates a fresh repository and UI communicator, then passes them into the use case together with
 * the shared datastore object. Each call returns new instances. The user, auth, database,
 * datastore and REST dependencies are existing objects passed in, not built here.
 */
package net.dorletia.app.zetacore.inappmessage

import android.content.Context
import net.dorletia.app.zetacore.auth.ZTAuthManager
import net.dorletia.app.zetacore.database.ZTDBManager
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import net.dorletia.app.zetacore.network.ZTRestClient
import net.dorletia.app.zetacore.user.ZTUserManagerImpl

object ZTInAppFactory {

    fun provideInAppUseCase(context: Context): ZTInAppUseCase {
        return ZTInAppUseCaseImpl(
            context,
            ZTAndroidDataDataStoreManager,
            provideInAppRepository(),
            provideInAppMessageUIUseCase(context)
        )
    }

    fun provideInAppRepository(): ZTInAppRepository {
        return ZTInAppRepositoryImpl(
            ZTUserManagerImpl,
            ZTAuthManager,
            ZTDBManager.db,
            ZTAndroidDataDataStoreManager,
            ZTRestClient
        )
    }

    fun provideInAppMessageUIUseCase(context: Context): ZTInAppMessageUICommunicator {
        return ZTInAppMessageUICommunicator(context)
    }

}
