/*
 * Gathers device, app and connection facts from Android system services and Build constants. Most
 * of it serves getDeviceDetails, which calls the other getters and flattens their results into one
 * string-to-string map. Each helper keeps no state and returns a fixed fallback value instead of
 * throwing when a service or package lookup fails. formatDateToIso stands apart: it turns epoch
 * milliseconds into a UTC timestamp string.
 */
package net.dorletia.app.zetacore.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.dorletia.app.zetacore.logger.ZTLogLevel
import net.dorletia.app.zetacore.logger.ZTLogger

internal object ZTDeviceUtil {
    /**
     * Returns "wifi", "mobile_data" or "no_network". Wi-Fi is tested first, so a network carrying
     * both transports reports "wifi", and any other transport, such as ethernet, falls through to
     * "no_network".
     */
    fun getNetworkName(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = connectivityManager?.activeNetwork
        if (network != null) {
            val capabilities = connectivityManager?.getNetworkCapabilities(network)
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "wifi"
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return "mobile_data"
                }
            }
        }
        return "no_network"
    }

    /**
     * Below API 33 (TIRAMISU) this returns true without a check, because POST_NOTIFICATIONS is
     * only a runtime permission from that level on.
     */
    fun isNotificationPermissionGranted(context: Context): Boolean {
        // Checks if the notification permission is granted for the app or not.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun getDeviceModel(): String? {
        // Gets the device model, ex: Pixel 6 Pro.
        return Build.MODEL
    }

    fun getDeviceSdkVersion(): Int {
        // Gets the device SDK version, ex: 34.
        return Build.VERSION.SDK_INT
    }

    fun getDeviceManufacturer(): String? {
        // gets the device manufacturer, ex: google.
        return Build.MANUFACTURER
    }

    fun getAppVersionName(context: Context): String {
        // Gets the version name stored in the applications gradle files.
        return try {
            context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            ZTLogger.log(ZTLogLevel.ERROR, message = "App version fetching error")
            ""
        }
    }

    /**
     * Returns an Int below API 28 (P) and a Long from then on, so callers should rely only on
     * Number; a failed lookup yields 1L. For example, versionCode 42 becomes "42" at the
     * build_version entry.
     */
    fun getAppVersionCode(context: Context): Number {
        return try {
            // Gets the version code stored in the applications gradle files.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).versionCode
            } else {
                context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).longVersionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            ZTLogger.log(ZTLogLevel.ERROR, message = "App version fetching error")
            1L
        }
    }

    fun getDeviceDetails(context: Context): Map<String, String> {
        // Collects device related values.
        val locale: Locale = Locale.getDefault()
        val timezone: String = TimeZone.getDefault().id
        val appId: String = context.packageName
        val isPushEnabled: Boolean = ZTDeviceUtil.isNotificationPermissionGranted(context)
        val appVersion: String = ZTDeviceUtil.getAppVersionName(context)
        val buildVersion: Number = ZTDeviceUtil.getAppVersionCode(context)
        val deviceModel: String? = ZTDeviceUtil.getDeviceModel()
        val deviceManufacturer: String? = ZTDeviceUtil.getDeviceManufacturer()
        val deviceSdkVersion: Int = ZTDeviceUtil.getDeviceSdkVersion()
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A missing service gives "unknown", but the operator name itself may come back empty,
        // which the check before the carrier entry filters out.
        val carrier = telephonyManager?.networkOperatorName ?: "unknown"
        val connectionType: String = ZTDeviceUtil.getNetworkName(context)

        // Keys whose sources are null (locale, model, manufacturer) or whose carrier is empty are
        // left out rather than stored as placeholders, so consumers must treat them as optional.
        val deviceInfo: MutableMap<String, String> = mutableMapOf()

        ZTSystem.getDeviceLocale()?.let { deviceInfo["locale"] = it }
        deviceInfo["time_zone"] = timezone
        deviceInfo["platform"] = "Android"
        deviceInfo["app_id"] = appId
        deviceInfo["sdk_version"] = "0.1.8"
        deviceInfo["notification_permissions"] = if (isPushEnabled) "authorized" else "not_authorized"
        deviceInfo["app_version"] = appVersion
        deviceInfo["build_version"] = buildVersion.toString()

        deviceModel?.let { deviceInfo["device_model"] = it }
        deviceManufacturer?.let { deviceInfo["device_manufacturer"] = it }

        deviceInfo["os_version"] = deviceSdkVersion.toString()

        if (carrier.isNotEmpty()) {
            deviceInfo["carrier"] = carrier
        }

        deviceInfo["connection_type"] = connectionType
        return deviceInfo
    }

    /**
     * Formats a timestamp to an ISO date string
     */
    fun formatDateToIso(timestamp: Long): String {
        // Zero and negative timestamps return an empty string instead of a formatted date at or
        // before the epoch.
        if (timestamp <= 0) return ""

        // A new formatter is built on every call, so no SimpleDateFormat, which is not
        // thread-safe, is shared between callers.
        val sdf = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US,
        )
        // The pattern writes 'Z' as literal text, so the zone must be UTC for that suffix to be
        // true. For example, 1500 ms formats with seconds 01 and milliseconds 500.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(timestamp))
    }

    fun getApplicationId(context: Context): String {
        // Reads the package name from applicationInfo, while getDeviceDetails takes it from
        // context.packageName.
        return context.applicationInfo.packageName
    }
}
