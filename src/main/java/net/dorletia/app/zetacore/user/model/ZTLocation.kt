/*
 * Immutable latitude and longitude pair with a foreground flag, compared by value.
 */
package net.dorletia.app.zetacore.user.model

data class ZTLocation(
    val latitude: Double,
    val longitude: Double,
    val isForeground: Boolean
)
