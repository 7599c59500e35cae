/*
 * Declares the in-app messaging contract: hooks for the app's resume and pause, start, stop and an
 * active check, plus callback, web-view config and activity setters.
 */
package net.dorletia.app.zetacore.inappmessage

import android.app.Activity
import net.dorletia.app.zetacore.inappmessage.model.ZTInAppWebViewConfig

interface ZTInAppUseCase {

    fun init()

    fun onApplicationResume()

    fun onApplicationPause()

    fun inAppStart()

    fun inAppStop()

    fun isActive(): Boolean

    fun setCallCallBack(inAppCallBack: ZTInAppMessageLifeCycle)

    fun setInAppWebViewConfig(ztInAppWebViewConfig: ZTInAppWebViewConfig)

    fun setActivity(activity: Activity?)
}
