/*
 * Forwards app lifecycle, custom, location, push and screen-view tracking calls to one event use
 * case, each on a coroutine in the component scope. init must run before any tracking call,
 * because it creates both the use case and the scope. The isInitialized flag turns repeat init
 * calls into no-ops. Most methods check isEnabled inside the launched coroutine, so the check
 * reflects the state when the coroutine runs, not when the call was made.
 */
package net.dorletia.app.zetacore.events

import android.content.Context
import kotlinx.coroutines.launch
import net.dorletia.app.zetacore.common.ZTComponent
import net.dorletia.app.zetacore.database.ZTEventType
import org.jetbrains.annotations.VisibleForTesting

internal object ZTEventManagerImpl : ZTComponent(), ZTAutoEventTrack, EventManager {

    /**
     * Set once by init; resetManagerStatus can clear it so that init runs again.
     */
    private var isInitialized: Boolean = false
    /**
     * Assigned only by init; reading it before then throws, as with any unset lateinit property.
     */
    private lateinit var eventUseCase: ZTEventUseCase

    internal fun init(context: Context) {
        if (!isInitialized) {
            eventUseCase = ZTEventFactory.provideEventUseCase(context)
            ztComponentScope = ZTEventFactory.provideEventScope()
            isInitialized = true
        }
    }

    override fun appOpenFirstTime() {
        ztComponentScope.launch {
            if (isEnabled()) {
                eventUseCase.appInstalled()
            }
        }
    }

    override fun appActive() {
        ztComponentScope.launch {
            if (isEnabled()) {
                eventUseCase.appOpened()
            }
        }
    }

    override fun appInactive() {
        ztComponentScope.launch {
            if (isEnabled()) {
                eventUseCase.appClosed()
            }
        }
    }

    override fun send(eventName: String, properties: Map<String, Any>) {
        ztComponentScope.launch {
            if (isEnabled()) {
                eventUseCase.sendEvent(eventName, properties)
            }
        }
    }

    override fun trackLocation(latitude: Double, longitude: Double, isForeground: Boolean) {
        ztComponentScope.launch {
            if (isEnabled()) {
                eventUseCase.setLocation(
                    latitude, longitude, isForeground
                )
            }
        }
    }

    /**
     * Push events share the communication tracker event type with trackCommunicationTrackerEvent
     * but always carry the fixed tag "push_event".
     */
    override fun trackPushEvent(eventName: String, properties: Map<String, Any>) {
        ztComponentScope.launch {
            if (isEnabled()) {
                eventUseCase.sendEvent(
                    eventName, properties, ZTEventType.COMMUNICATION_TRACKER_EVENT, "push_event"
                )
            }
        }
    }

    override fun trackCommunicationTrackerEvent(
        eventName: String, properties: Map<String, Any>, tag: String
    ) {
        // Unlike the other methods, isEnabled is checked before launching, so no coroutine starts
        // while disabled.
        if (isEnabled()) {
            ztComponentScope.launch {
                eventUseCase.sendEvent(
                    eventName, properties, ZTEventType.COMMUNICATION_TRACKER_EVENT, tag
                )
            }
        }
    }

    override fun trackScreenName(
        screenName: String, deepLink: String?, params: Map<String, Any>?
    ) {
        ztComponentScope.launch {
            if (isEnabled()) {
                eventUseCase.setAppViewedName(
                    screenName, deepLink, params
                )
            }
        }
    }

    /**
     * Changes only the flag; eventUseCase and the scope keep their values until a later init
     * replaces them.
     */
    @VisibleForTesting
    internal fun resetManagerStatus(isInitialized: Boolean) {
        this.isInitialized = isInitialized
    }
}
