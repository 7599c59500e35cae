/*
 * Lists the two app environments.
 */
package net.dorletia.app.zetacore.common

enum class ZTAppEnvironment(val value:String) {
    PRODUCTION("production"),
    SANDBOX("sandbox");

    companion object {
        fun fromString(value: String): ZTAppEnvironment {
            // Matches the enum name, not value, ignoring case, so "Sandbox" works; unknown text
            // throws.
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown environment: $value")
        }
    }
}
