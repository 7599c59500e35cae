package net.dorletia.app.zetacore.inappmessage.inappcomponent

/**
 * Data class representing the style of the in-app message container.
 *
 * @property padding The padding in dp.
 * @property cornerRadius The corner radius in dp.
 * @property color The background color.
 */
data class ZTLayoutStyle(
    val padding: Int = 0,
    val cornerRadius: Int = 0,
    val color: String = "#FFFFFF"
)
