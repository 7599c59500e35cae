/*
 * Base for contact models. Its toJson writes the type and value, then copies every key of the
 * additional info's JSON onto the same object, flattening those details into the top level rather
 * than nesting them.
 */
package net.dorletia.app.zetacore.user.model

import net.dorletia.app.zetacore.network.ZTModel
import org.json.JSONObject

abstract class ZTContact(
    val contactType: String,
    val contactValue: String,
    open val additionalInfo: ZTContactAdditionalInfo? = null
): ZTModel {
    override fun toJson(): JSONObject = JSONObject().apply json@{
        this.put("contact_value", contactValue)
        this.put("contact_type", contactType)
        additionalInfo?.toJson()?.apply {
            this.keys().forEach {
                this@json.put(it, this.get(it))
            }
        }
    }
}
