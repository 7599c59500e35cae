/*
 * Carries one push notification's content and display settings as an immutable value that Android
 * can pass through a Parcel.
 */
package net.dorletia.app.zetacore.push

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates Parcel writing and reading from the constructor properties in order, so
 * adding or reordering one changes the layout; only isSticky and color have defaults.
 */
@Parcelize
data class ZTNotificationData(
    val id: String,
    val title: String,
    val body: String,
    val icon: String?,
    val isSticky: Boolean = false,
    val clickAction: String?,
    val deepLink: String?,
    val color: Int = 0,
    val extra: String?,
    val image: String?,
    val sound: String?,
    val priority: Int,
    val count: Int,
    val visibility: Int,
    val tag: String?,
    val actions: List<ZTNotificationActionData>?,
    val collapseKey: String?,
    val mediaType: String?,
    val mediaUrl: String?,
    val mediaExtension: String?
) : Parcelable
