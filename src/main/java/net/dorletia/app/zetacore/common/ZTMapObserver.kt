/*
 * Callback for map entry additions; handling updates is optional.
 */
package net.dorletia.app.zetacore.common

interface ZTMapObserver<K, V> {
    fun onEntryAdded(key: K, value: V)
    fun onEntryUpdated(key: K, value: V) {}
}
