/*
 * Immutable user profile whose fields all default to null, so callers set only what they know;
 * contacts use typed ZTContact subclasses, and properties holds free-form values.
 */
package net.dorletia.app.zetacore.user.model

data class ZTUser(
    val uid: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val name: String? = null,
    val signedUpAt: String? = null,
    val email: ZTUserEmail? = null,
    val phone: ZTUserPhone? = null,
    val pushContact: ZTUserPushContact? = null,
    val source: String? = null,
    val location: ZTLocation? = null,
    val properties: Map<String, Any>? = null
)
