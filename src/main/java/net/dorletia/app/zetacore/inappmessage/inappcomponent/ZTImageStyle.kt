package net.dorletia.app.zetacore.inappmessage.inappcomponent

/**
 * Data class representing the style of an image view. Values are in dp; a null width or height
 * wraps the image.
 *
 * @property width The width.
 * @property height The height.
 * @property cornerRadius The corner radius.
 * @property padding The padding.
 * @property margin ZTMargin used for layout purposes.
 */
data class ZTImageStyle(
    val width: Int? = null,
    val height: Int? = null,
    val cornerRadius: Int? = null,
    val padding: Int? = null,
    val margin: ZTMargin? = null
)
