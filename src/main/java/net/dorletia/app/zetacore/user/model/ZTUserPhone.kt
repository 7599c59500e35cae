/*
 * Phone contact that passes the fixed tag "phone" and the number to the ZTContact constructor.
 */
package net.dorletia.app.zetacore.user.model

data class ZTUserPhone(
    val phone: String,
    override val additionalInfo: ZTContactAdditionalInfo? = null
) : ZTContact(
    "phone",
    phone,
    additionalInfo
)
