package net.dorletia.app.zetacore.inappmessage

import net.dorletia.app.zetacore.inappmessage.model.ZTInAppWebViewConfig

/**
 * UI actions for in-app messages. showAlertDialog defaults isRotated to false.
 */
interface ZTInAppMessageHandler {

    fun showAlertDialog(message: ZTInAppUIMessage, isRotated: Boolean = false)
    fun launchHtmlActivity(url: String)
    fun setInAppWebViewConfig(config: ZTInAppWebViewConfig)
    fun launchExternalBrowser(url: String)
    fun setInAppLifeCycle(listener: ZTInAppCommunicatorListener?)

}
