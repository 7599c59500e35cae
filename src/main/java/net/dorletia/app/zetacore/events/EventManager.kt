/*
 * Public contract for sending named events with parameter maps, recording screen views, and
 * tracking push and communication events tied to a push id.
 */
package net.dorletia.app.zetacore.events

interface EventManager {
    fun send(eventName: String, params: Map<String, Any>)
    fun trackScreenName(screenName: String, screenClass: String? = null, params: Map<String, Any>? = null)
    fun trackCommunicationTrackerEvent(eventName: String, params: Map<String, Any>, pushId: String)
    fun trackPushEvent(eventName: String, params: Map<String, Any>)
}
