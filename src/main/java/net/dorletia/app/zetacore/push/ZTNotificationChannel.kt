/*
 * Describes a notification channel; badge and auto-cancel default to true, and notificationSound
 * optionally names a raw resource.
 */
package net.dorletia.app.zetacore.push

import androidx.annotation.RawRes

data class ZTNotificationChannel(
        val id: String,
        val name: String,
        val description: String,
        val showBadge: Boolean = true,
        val autoCancel: Boolean = true,
        @RawRes val notificationSound: Int? = null,
)
