/*
 * Declares the event operations run from coroutines: custom events, which default to type EVENT
 * and key custom_event, screen views, location updates, and app install, open and close lifecycle
 * events.
 */
package net.dorletia.app.zetacore.events

import net.dorletia.app.zetacore.database.ZTEventType

private const val LOCATION_KEY = "zt_location"

interface ZTEventUseCase {
    suspend fun sendEvent(eventName: String, params: Map<String, Any>, type: ZTEventType = ZTEventType.EVENT, eventKey: String = "custom_event")
    suspend fun setAppViewedName(screenName: String, screenClass: String? = null, params: Map<String, Any>? = null)
    suspend fun setLocation(latitude: Double, longitude: Double, byMonitoring: Boolean)
    suspend fun appInstalled()
    suspend fun appOpened()
    suspend fun appClosed()
    suspend fun appClose()
}
