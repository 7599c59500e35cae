/*
 * Groups keyed text styles, one image style, a layout style and an ordered component list.
 */
package net.dorletia.app.zetacore.inappmessage.inappcomponent

data class ZTTemplateConfig(
    val zTTextStyles: Map<String, ZTTextStyle> = emptyMap(),
    val zTImageStyles: ZTImageStyle = ZTImageStyle(),
    val layout: ZTLayoutStyle = ZTLayoutStyle(),
    val componentOrder: List<String> = listOf()
)
