/*
 * Builds the backend URLs from a region chosen once through init. Each getter joins a base host,
 * picked by region or replaced by the endpoint system property, with a fixed path, so init must
 * run before any getter unless that property is set.
 */
package net.dorletia.app.zetacore.constants

import net.dorletia.app.zetacore.network.ZTRegion

internal object ZTEndPoint {
    const val VERSION_2 = "ver2/"
    /**
     * Reading this before init throws UninitializedPropertyAccessException, unless the system
     * property returns first.
     */
    internal lateinit var region: ZTRegion

    /**
     * The system property [ENDPOINT_PROPERTY], when set, points the base and tracker URLs at
     * another host (a local stand-in backend); unset, the URLs stay as written.
     */
    const val ENDPOINT_PROPERTY = "zetacore.endpoint"

    internal fun getBaseUrl(): String {
        // The override is returned as is and paths are appended directly after it, so it needs a
        // trailing slash; it replaces both the base and the tracker host.
        System.getProperty(ENDPOINT_PROPERTY)?.let { return it }
        return when(region) {
            ZTRegion.US -> "https://app.sdk-vendor.example/"
            ZTRegion.EU -> "https://api.eu.sdk-vendor.example/"
        }
    }

    internal fun getCommunicationTrackerBaseUrl(): String {
        System.getProperty(ENDPOINT_PROPERTY)?.let { return it }
        return when(region) {
            ZTRegion.US -> "https://track.api.sdk-vendor.example/"
            ZTRegion.EU -> "https://track.eu.sdk-vendor.example/"
        }
    }
    
    fun init(region: ZTRegion) {
        ZTEndPoint.region = region
    }
    
    fun getAuthUrl(): String {
        return "${getBaseUrl()}oauth/jwt"
    }

    fun getBsinUrl(siteId: String): String {
        return "${getBaseUrl()}$VERSION_2$siteId/subscribers/mobile_identify"
    }

    /**
     * For siteId "abc" the result is the base URL followed by ver2/abc/activities/batch.
     */
    fun getEventUrl(siteId: String): String {
        return "${getBaseUrl()}$VERSION_2$siteId/activities/batch"
    }

    fun getPushTrackedUrl(): String {
        return "${getCommunicationTrackerBaseUrl()}native_push/message_events"
    }

    fun reportErrorLogInBatch(): String {
        return "${getBaseUrl()}v1/mobile/error_log/batch"
    }

    fun getInAppMessageUrl(): String {
        return "${getBaseUrl()}v1/mobile/messages/search"
    }
}
