/*
 * Email contact that passes the fixed tag "email" and the address to the ZTContact constructor.
 */
package net.dorletia.app.zetacore.user.model

data class ZTUserEmail(
    val email: String,
    override val additionalInfo: ZTContactAdditionalInfo? = null
) : ZTContact(
    "email",
    email,
    additionalInfo
)
