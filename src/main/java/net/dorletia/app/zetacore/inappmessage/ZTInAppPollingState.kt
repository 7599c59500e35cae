/*
 * States the in-app message polling can be in: running, paused or stopped.
 */
package net.dorletia.app.zetacore.inappmessage

enum class ZTInAppPollingState {
    RUNNING,
    PAUSED,
    STOPPED
}
