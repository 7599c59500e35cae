/*
 * Receives dismiss, click and appear events for a shown in-app UI message.
 */
package net.dorletia.app.zetacore.inappmessage

interface ZTInAppCommunicatorListener {

    fun onDismissed(message: ZTInAppUIMessage)

    fun onClicked(message: ZTInAppUIMessage)

    fun onAppeared(message: ZTInAppUIMessage)

}
