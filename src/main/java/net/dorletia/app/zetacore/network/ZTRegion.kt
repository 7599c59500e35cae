package net.dorletia.app.zetacore.network

/**
 * Internal, so code outside this module cannot name a region.
 */
internal enum class ZTRegion {
    US,
    EU,
}
