/*
 * Plain data holder for one in-app message; every field except messageId may be null.
 */
package net.dorletia.app.zetacore.inappmessage.model

data class ZTInAppMessage(
    val messageId: String,
    val title: String?,
    val body: String?,
    val images: List<String>?,
    val deeplinkUrl: String?,
    val webLinkUrl: String?,
    val additionalValues: Map<String, Any?>?
)
