/*
 * Library-wide values for request headers, queue limits, retry limits, error and status strings
 * and network type labels.
 */
package net.dorletia.app.zetacore.constants

internal object ZTLibConstants {

    const val PLATFORM = "Android"
    const val APP_ENV_TYPE = "app_env_type"
    const val APP_INSTANCE_ID = "app_instance_id"

    /**
     * A negative number, so it cannot collide with counts or indexes at zero or above.
     */
    const val DELETED_REQUEST = -1
    const val EVENT_POOL_MAX_COUNT = 30
    const val COMMUNICATION_TRACKER_POOL_MAX_COUNT = 100
    /**
     * 30 × 1000 = 30,000 milliseconds, computed as Int then widened to Long.
     */
    const val EVENT_SYNC_TIME_REFRESH = (30 * 1000).toLong()

    // Error Message
    const val DATA_PARSING_ERROR = "Data parsing error"
    const val GENERIC_ERROR = "Something went wrong"

    // ZT Network Type
    const val NETWORK_WIFI = "wifi"
    const val NETWORK_CELLULAR = "mobile_data"
    const val NETWORK_NOT_AVAILABLE = "no_network"

    //Operation Network Default Value
    const val NETWORK_OPERATOR_UNKNOWN = "unknown"

    // Retry config values
    const val REQUEST_MAX_RETRY_COUNT = 5
    /**
     * The product, 432,000,000, is computed in Int before toLong; it fits, but a larger product
     * would overflow before widening.
     */
    const val REQUEST_MAX_EXPIRY_TIME = (5 * 24 * 60 * 60 * 1000).toLong() // in ms

    const val NOT_AVAILABLE = "not_available"

    // Permission Status
    const val PERMISSION_GRANTED = "authorized"
    const val PERMISSION_DENIED = "not_authorized"
    const val SDK_INITIALIZE_SUCCESS = "SDK initialized successfully"
    const val SDK_INITIALIZE_FAILED = "SDK initialization failed"

}
