/*
 * Callbacks around an in-app message's display, dismissal and clicks; a click's url may be null.
 */
package net.dorletia.app.zetacore.inappmessage

import net.dorletia.app.zetacore.inappmessage.model.ZTInAppMessage

interface ZTInAppMessageLifeCycle {
    fun willAppear(message: ZTInAppMessage)

    fun didAppear(message: ZTInAppMessage)

    fun onDismissed(message: ZTInAppMessage)

    fun onClicked(message: ZTInAppMessage, url: String?)

}
