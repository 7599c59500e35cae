/*
 * Contact subscription states with their wire strings. fromValue matches case-insensitively, so
 * "Active" gives ACTIVE, and it returns null for any unknown string.
 */
package net.dorletia.app.zetacore.user.model

enum class ZTContactSubscriptionStatus (val value: String) {
    NEW("new"),
    ACTIVE("active"),
    INACTIVE("inactive");

    companion object {
        fun fromValue(value: String): ZTContactSubscriptionStatus? {
            entries.forEach {
                if (it.value.contentEquals(value, true)) {
                    return it
                }
            }
            return null
        }
    }
}
