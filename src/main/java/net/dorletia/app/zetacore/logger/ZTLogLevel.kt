/*
 * Severity levels; ZTLogger logs CRITICAL as an error and also reports it.
 */
package net.dorletia.app.zetacore.logger

enum class ZTLogLevel {
    DEBUG,
    INFO,
    VERBOSE,
    ERROR,
    WARNING,
    CRITICAL,
}
