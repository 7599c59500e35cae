package net.dorletia.app.zetacore.inappmessage.model

import android.os.Parcelable

import androidx.annotation.ColorRes

import kotlinx.parcelize.Parcelize

/**
 * Configuration for WebView inside in-app messages.
 *
 * All colour properties are optional (null by default) and can be set
 * to match app branding.
 */
@Parcelize
data class ZTInAppWebViewConfig(
    @ColorRes val toolbarColorRes: Int? = null,
    @ColorRes val closeButtonColorRes: Int? = null,
    @ColorRes val refreshButtonColorRes: Int? = null,
) : Parcelable
