/*
 * Watches process-wide foreground and background changes and forwards them to auto-tracking, user
 * sync and in-app messaging. It registers itself with ProcessLifecycleOwner when constructed, on
 * the main thread. The first onStart runs one-time setup, and every onStart then marks the app
 * active and hands the last known activity to the in-app manager, which setCurrentActivity also
 * updates.
 */
package net.dorletia.app.zetacore.common

import android.app.Activity
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.inappmessage.ZTInAppLifeCycleManager
import net.dorletia.app.zetacore.inappmessage.ZTInAppMessageManagerImpl

internal class ZTAppStateObserver(private val context: Context): DefaultLifecycleObserver {
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    var currentActivity: WeakReference<Activity>? = null
    private val inAppLifecycle:ZTInAppLifeCycleManager =  ZTInAppMessageManagerImpl
    private var isAppFirstLaunch = true

    init {
        // addObserver must run on the main thread; immediate dispatch runs it at once when already
        // there.
        scope.launch(Dispatchers.Main.immediate) {
            ProcessLifecycleOwner.get()
                .lifecycle.addObserver(this@ZTAppStateObserver)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Setup happens once per observer instance, since the flag clears after the first start.
        if (isAppFirstLaunch){
            ZetaClient.user.syncDeviceDetails(context)
            ZetaClient.autoTrackEventManager.appOpenFirstTime()
            inAppLifecycle.init(context)
        }
        ZetaClient.autoTrackEventManager.appActive()
        currentActivity?.get()?.let {
            inAppLifecycle.setActivity(it)
        }
        isAppFirstLaunch = false
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        inAppLifecycle.applicationOnPause()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        inAppLifecycle.applicationOnResume()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        ZetaClient.autoTrackEventManager.appInactive()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        inAppLifecycle.setActivity(null)
        super.onDestroy(owner)
    }

    fun setCurrentActivity(activity: Activity?) {
        // A null activity keeps the old weak reference but still clears the in-app manager's
        // activity.
        if (activity != null)
            currentActivity = WeakReference(activity)
        inAppLifecycle.setActivity(activity)
    }
}
