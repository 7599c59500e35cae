/*
 * Public controls to start or stop in-app messaging, read its status, and supply a callback and
 * web view config.
 */
package net.dorletia.app.zetacore.inappmessage

import net.dorletia.app.zetacore.inappmessage.model.ZTInAppWebViewConfig

interface ZTInAppMessageManager {

    fun start()

    fun stop()

    val status: Boolean

    fun setCallBack(inAppMessageCallBack: ZTInAppMessageLifeCycle)

    fun setInAppWebViewConfig(ztInAppWebViewConfig: ZTInAppWebViewConfig)


}
