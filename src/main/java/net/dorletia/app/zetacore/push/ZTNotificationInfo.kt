/*
 * Holds one notification's data as a Parcelable value, so it can travel in Intents or Bundles;
 * only id, localNotificationId, title and body lack defaults.
 */
package net.dorletia.app.zetacore.push

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ZTNotificationInfo(
    val id: String,
    val localNotificationId: Int,
    val title: String,
    val body: String,
    val intentAction: String? = null,
    val clickAction: String? = null,
    val deepLink: String? = null,
    val extra: String? = null,
    val actionInfo: ZTNotificationActionInfo? = null,
    val tag: String? = null,
): Parcelable
