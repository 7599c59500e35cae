/*
 * Push contact that passes the fixed tag "android_registration_id" and deviceIdentifier to the
 * ZTContact constructor.
 */
package net.dorletia.app.zetacore.user.model

data class ZTUserPushContact(
    val deviceIdentifier: String,
    override val additionalInfo: ZTContactAdditionalInfo? = null
) : ZTContact(
    "android_registration_id",
    deviceIdentifier,
    additionalInfo
)
