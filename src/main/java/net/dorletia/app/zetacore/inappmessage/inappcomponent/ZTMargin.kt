package net.dorletia.app.zetacore.inappmessage.inappcomponent

/**
 * Data class representing margin values in dp.
 * This class holds the margin values for the top, bottom, left, and right sides of a view.
 *
 * @property marginTop The top margin.
 * @property marginBottom The bottom margin.
 * @property marginLeft The left margin.
 * @property marginRight The right margin.
 */
data class ZTMargin(
    val marginTop: Int? = null,
    val marginBottom: Int? = null,
    val marginLeft: Int? = null,
    val marginRight: Int? = null
)
