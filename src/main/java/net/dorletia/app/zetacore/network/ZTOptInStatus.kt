/*
 * Tracking consent state; addRequest stores nothing while the stored status is OPT_OUT.
 */
package net.dorletia.app.zetacore.network

enum class ZTOptInStatus {
    OPT_IN,
    OPT_OUT,
}
