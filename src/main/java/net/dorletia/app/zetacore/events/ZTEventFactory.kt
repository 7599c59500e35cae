/*
 * Wires the event pipeline by hand: the use case gets the caller's Context, a repository built
 * around the ZTRequestManager object, and the ZTAndroidDataDataStoreManager object as its data
 * store. Each call builds new wrappers around those shared objects.
 */
package net.dorletia.app.zetacore.events

import android.content.Context
import kotlinx.coroutines.SupervisorJob
import net.dorletia.app.zetacore.common.ZTIOScope
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import net.dorletia.app.zetacore.network.ZTRequestManager

internal object ZTEventFactory {

    fun provideEventUseCase(context: Context): ZTEventUseCase {
        return ZTEventUseCaseImpl(
            context = context,
            repository = provideEventRepository(),
            dataStore = ZTAndroidDataDataStoreManager
        )
    }

    fun provideEventRepository(): ZTEventRepository {
        return ZTEventRepositoryImpl(
            requestManager = ZTRequestManager
        )
    }

    fun provideEventScope(): ZTIOScope {
        // SupervisorJob keeps one failing child coroutine from cancelling its siblings in this
        // scope.
        return ZTIOScope(SupervisorJob())
    }

}
