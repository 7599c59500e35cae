/*
 * Process-wide singleton that fronts the in-app use case for both the public manager API and the
 * lifecycle hooks. Settings given before init, such as the callback, the web view config and a
 * stop request, are kept in fields and replayed onto the use case when init creates it, so setup
 * may come before or after init. Calls that need the use case are skipped until it exists. The
 * exceptions are status and applicationOnPause, which assume init has run.
 */
package net.dorletia.app.zetacore.inappmessage

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.SupervisorJob
import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.common.ZTComponent
import net.dorletia.app.zetacore.common.ZTIOScope
import net.dorletia.app.zetacore.inappmessage.model.ZTInAppWebViewConfig

internal object ZTInAppMessageManagerImpl : ZTComponent(), ZTInAppLifeCycleManager,
    ZTInAppMessageManager {

    private var isUserReadyShowInApp = true

    private lateinit var inAppUseCase: ZTInAppUseCase

    private var inAppMessageCallBack: ZTInAppMessageLifeCycle? = null

    private var ztInAppWebViewConfig: ZTInAppWebViewConfig? = null

    override fun init(context: Context) {
        ztComponentScope = ZTIOScope(SupervisorJob())
        inAppUseCase = ZTInAppFactory.provideInAppUseCase(context)
        inAppUseCase.init()
        inAppMessageCallBack?.let { inAppUseCase.setCallCallBack(it) }
        ztInAppWebViewConfig?.let { inAppUseCase.setInAppWebViewConfig(it) }
        // A stop() made before init is honored here, since at that time there was no use case to
        // stop.
        if (!isUserReadyShowInApp) {
            inAppUseCase.inAppStop()
        }
        // The activity the app state observer currently holds is passed on, because setActivity
        // calls made before init are dropped.
        ZetaClient.appStateObserver?.currentActivity?.get()?.let {
            inAppUseCase.setActivity(it)
        }
    }


    override fun applicationOnPause() {
        inAppUseCase.onApplicationPause()
    }

    override fun applicationOnResume() {
        if (isEnabled())
            inAppUseCase.onApplicationResume()
    }


    override fun start() {
        isUserReadyShowInApp = true
        if (::inAppUseCase.isInitialized && isEnabled())
            inAppUseCase.inAppStart()
    }

    override fun stop() {
        isUserReadyShowInApp = false
        if (::inAppUseCase.isInitialized)
            inAppUseCase.inAppStop()
    }

    override val status: Boolean get() = inAppUseCase.isActive()

    override fun setCallBack(inAppMessageCallBack: ZTInAppMessageLifeCycle) {
        this.inAppMessageCallBack = inAppMessageCallBack
        if (::inAppUseCase.isInitialized) {
            inAppUseCase.setCallCallBack(inAppMessageCallBack)
        }
    }

    override fun setInAppWebViewConfig(ztInAppWebViewConfig: ZTInAppWebViewConfig) {
        this.ztInAppWebViewConfig = ztInAppWebViewConfig
        if (::inAppUseCase.isInitialized) {
            inAppUseCase.setInAppWebViewConfig(ztInAppWebViewConfig)
        }
    }

    override fun setActivity(activity: Activity?) {
        if (::inAppUseCase.isInitialized)
            inAppUseCase.setActivity(activity)
    }
}
