package net.dorletia.app.zetacore.report_error

import android.content.Context
import kotlinx.coroutines.launch
import net.dorletia.app.zetacore.ZTConfig
import net.dorletia.app.zetacore.common.ZTComponent
import net.dorletia.app.zetacore.report_error.model.MessageDetails

class ZTReportErrorManagerImpl : ZTComponent(), ZTReportErrorManager {
    internal var isInitialized: Boolean = false

    private val ztReportErrorUseCase: ZTReportErrorCase =
        ZTReportErrorFactory.provideReportErrorUseCase()

    /**
     * Initializes Report Error Manager and must be initialized before using any of its methods.
     */
    override fun init(ztConfig: ZTConfig, context: Context) {
        // Repeat calls are ignored, so the scope and device details are set only on the first
        // init.
        if (!isInitialized) {
            ztComponentScope = ZTReportErrorFactory.provideDispatcher()
            ztReportErrorUseCase.init(ztConfig, context)
            isInitialized = true
        }
    }

    /**
     * Report Error Manager Api to report all of the error easily to backend
     */
    override fun reportError(messageDetails: MessageDetails) {
        // Messages reported before init or while disabled are dropped, not queued.
        if (isInitialized && isEnabled()) {
            // Each report runs in its own coroutine, so the caller never waits on the network.
            ztComponentScope.launch {
                ztReportErrorUseCase.reportError(messageDetails)
            }
        }
    }
}
