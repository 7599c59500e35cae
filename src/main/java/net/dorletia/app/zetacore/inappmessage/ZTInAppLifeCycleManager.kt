/*
 * Lets the host app drive in-app messaging from app and activity lifecycle events.
 */
package net.dorletia.app.zetacore.inappmessage

import android.app.Activity
import android.content.Context

interface ZTInAppLifeCycleManager {
    fun init(context: Context)
    fun applicationOnPause()
    fun applicationOnResume()
    fun setActivity(activity: Activity?)
}
