package net.dorletia.app.zetacore.inappmessage.model

import net.dorletia.app.zetacore.network.ZTModel

/**
 * Defines multiple types of UI elements that can appear within an in app message
 * @param type, what this component is, specifically
 */
abstract class ZTUIComponent(open val type: String) : ZTModel
