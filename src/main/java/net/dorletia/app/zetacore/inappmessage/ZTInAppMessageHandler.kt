package net.dorletia.app.zetacore.inappmessage

import net.dorletia.app.zetacore.inappmessage.model.ZTInAppWebViewConfig

/**
 * UI actions for in-app messages. showAlertDialog defaults dismissible to false.
 */
interface ZTInAppMessageHandler {

    fun showAlertDialog(message: ZTInAppUIMessage, dismissible: Boolean = false)
    fun launchHtmlActivity(url: String)
    fun setInAppWebViewConfig(config: ZTInAppWebViewConfig)
    fun launchExternalBrowser(url: String)
    fun setInAppLifeCycle(listener: ZTInAppCommunicatorListener?)

}
