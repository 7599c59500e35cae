package net.dorletia.app.zetacore.database

/**
 * [ZTEventType] - This enum class contains the types of cached requests.
 */
enum class ZTEventType {

    /**
     * Stored and queried by these exact names, so renaming one breaks existing rows.
     */
    USER_PROPERTY,

    USER_NEW_SESSION,

    EVENT,

    COMMUNICATION_TRACKER_EVENT
}
