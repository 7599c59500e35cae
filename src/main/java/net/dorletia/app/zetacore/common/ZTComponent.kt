/*
 * Base with an enable flag and a scope that onClear cancels.
 */
package net.dorletia.app.zetacore.common

abstract class ZTComponent() {

    lateinit var ztComponentScope: ZTIOScope
    private var enabled = true
    open fun onClear() {
        // Skips cancel when the scope was never assigned, avoiding an access error.
        if (this::ztComponentScope.isInitialized)
            ztComponentScope.cancel()
    }
    internal fun enable() {
        enabled = true
    }

    internal fun disable() {
        enabled = false
    }

    internal fun isEnabled(): Boolean {
        return enabled
    }
}
