/*
 * Groups notification settings: an optional icon drawable and color, an app-launch flag defaulting
 * to true, and a required channel.
 */
package net.dorletia.app.zetacore.push

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

data class ZTNotificationConfig(
        @DrawableRes val smallIcon: Int? = null,
        @ColorInt val color: Int? = null,
        val enableAppLaunch: Boolean = true,
        val notificationChannel: ZTNotificationChannel,
)
