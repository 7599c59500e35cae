package net.dorletia.app.zetacore.constants

/**
 * Holds both event names and payload keys, such as the LOCATION_ entries.
 */
object ZTEventName {
    /**
     * Same text as ZTDBConstants.CUSTOM_EVENT.
     */
    const val CUSTOM_EVENT = "custom_event"

    // invoked when the application was very first launched after installation.
    const val APP_FIRST_OPEN = "app_installed"

    // invoked when application is moved from background to foreground.
    const val APP_ACTIVE = "app_opened"

    // invoked when application is moved from foreground to background.
    const val APP_INACTIVE = "app_closed"

    // invoked when application process is killed.
    const val APP_TERMINATE = "app_terminated"

    // Location event
    const val LOCATION = "location"

    // Key for whether the location update happened in the foreground.
    const val LOCATION_FOREGROUND = "is_foreground"

    // Key for the location latitude.
    const val LOCATION_LATITUDE = "latitude"

    // Key for the location longitude.
    const val LOCATION_LONGITUDE = "longitude"
    /**
     * The value is the event name "app_viewed".
     */
    const val SCREEN_NAME = "app_viewed"

    // Push notification Event
    const val PUSH_EVENT = "push_event"

    // In App Message Event
    const val IN_APP_EVENT = "in_app_event"
}
