/*
 * Regions supported; updateRegion wipes user data when the stored region changes.
 */
package net.dorletia.app.zetacore.network

enum class ZTRegion {
    US,
    EU,
}
