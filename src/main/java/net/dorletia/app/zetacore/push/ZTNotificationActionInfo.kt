/*
 * Parcelable action details with an optional description and a foreground flag.
 */
package net.dorletia.app.zetacore.push

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ZTNotificationActionInfo(val name:String,val description:String?,val actionValue:String,val isForeGround:Boolean):Parcelable
