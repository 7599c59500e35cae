/*
 * Base for push providers that report a device token asynchronously, possibly null.
 */
package net.dorletia.app.zetacore.components

import net.dorletia.app.zetacore.common.ZTComponent

abstract class ZTPushComponent: ZTComponent() {

    abstract fun fetchDeviceToken(callback: (String?) -> Unit)
}
