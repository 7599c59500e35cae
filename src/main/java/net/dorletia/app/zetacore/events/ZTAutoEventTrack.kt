/*
 * Hooks for automatic app lifecycle and location event tracking.
 */
package net.dorletia.app.zetacore.events

interface ZTAutoEventTrack {
    fun appOpenFirstTime()
    fun appActive()
    fun appInactive()
    fun trackLocation(latitude: Double, longitude: Double, byMonitoring: Boolean)
}
