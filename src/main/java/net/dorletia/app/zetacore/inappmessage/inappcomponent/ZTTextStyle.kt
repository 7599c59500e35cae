package net.dorletia.app.zetacore.inappmessage.inappcomponent

/**
 * Data class representing the text style for a text view.
 * This class holds the style options for a text view, including font, size, and color.
 *
 * @property fontFamily The font family.
 * @property fontSize The font size in scaled pixels.
 * @property color The text color.
 * @property letterSpacing The letter spacing between characters.
 * @property lineHeight The line height in scaled pixels.
 * @property padding The padding in dp.
 * @property textAlignment The text alignment.
 * @property lineSpacing The line spacing.
 * @property weight The font weight of the text.
 * @property ztMargin ZtMargin used for layout purposes.
 */
data class ZTTextStyle(
    val fontFamily: String,
    val fontSize: Float,
    val color: String,
    val letterSpacing: Float? = null,
    val lineHeight: Float? = null,
    val padding: Int? = null,
    val textAlignment: Int? = null,
    val lineSpacing: Int? = null,
    val weight: Int? = null,
    val ztMargin: ZTMargin? = null
)
