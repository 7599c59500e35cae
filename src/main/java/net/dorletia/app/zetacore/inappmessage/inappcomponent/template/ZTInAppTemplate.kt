/*
 * Supplies the fixed styling for the template named by TEMPLATE_01: title and body text styles
 * that differ only in font weight, a 24x24 image style, the layout spacing, and the order in which
 * image, title and body components are placed.
 */
package net.dorletia.app.zetacore.inappmessage.inappcomponent.template

import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTImageStyle
import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTLayoutStyle
import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTMargin
import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTTemplateConfig
import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTTextStyle

object ZTInAppTemplate {

    const val TEMPLATE_01 = "zt-template-01"
    const val TITLE = "title"
    const val BODY = "body"

    /**
     * Builds a new config on each call; the TITLE and BODY keys must equal the literal strings
     * ZTTemplate01 looks up in zTTextStyles, and componentOrder entries are compared with
     * component types when sorting.
     */
    fun getTemplate01Config() = ZTTemplateConfig(
        zTTextStyles = mapOf(
            TITLE to ZTTextStyle(
                fontFamily = "Roboto",
                fontSize = 14f,
                color = "#1D1B20",
                lineSpacing = 20,
                weight = 500,
                ztMargin = ZTMargin(16)
            ),
            BODY to ZTTextStyle(
                fontFamily = "Roboto",
                fontSize = 14f,
                color = "#1D1B20",
                lineSpacing = 20,
                weight = 400,
                ztMargin = ZTMargin(16)
            )
        ),
        zTImageStyles = ZTImageStyle(24, 24, 0, 0, margin = ZTMargin(16)),
        layout = ZTLayoutStyle(16, 8),
        componentOrder = listOf(
            "image",
            TITLE,
            BODY
        )
    )
}
