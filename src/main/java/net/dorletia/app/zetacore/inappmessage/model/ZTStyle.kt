/*
 * Holds optional text and layout styling values; every field defaults to null, so callers set only
 * the ones they need.
 */
package net.dorletia.app.zetacore.inappmessage.model

import android.text.TextUtils

/**
 * Being a data class, instances compare by value, and copy changes single fields.
 */
data class ZTStyle(
    val textSize: Float? = null,
    val textColor: String? = null,
    val fontFamily: String? = null,
    val textStyle: Int? = null,
    val letterSpacing: Float? = null,
    val lineHeight: Float? = null,
    val textAlignment: Int? = null,
    val backgroundColor: String? = null,
    val padding: Int? = null,
    val maxLines: Int? = null,
    val ellipsize: TextUtils.TruncateAt? = null
)
