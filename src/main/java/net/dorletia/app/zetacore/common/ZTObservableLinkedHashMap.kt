package net.dorletia.app.zetacore.common

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap

/**
 * Can be used to sync data of a *LinkedHashMap* with UI elements. </br>
 * Connect ZTMapObserver with implementation of code that should be
 * applied to the UI and add this model to *addObserver*. Every time data
 * gets added or updated the implementation of the abstract model will be
 * executed and the UI gets synced with the data from the map.
 *
 * @see [ZTMapObserver]
 * @see [addObserver]
 * @see [removeObserver]
 */
class ZTObservableLinkedHashMap<K,V> {
    /**
     * Each single call is atomic. Insertion order is kept, so entries, keys and values iterate in
     * first-put order, and updating an existing key keeps its position.
     */
    private val map: MutableMap<K,V> = Collections.synchronizedMap(LinkedHashMap<K,V>())
    private var dataObserver: MutableList<ZTMapObserver<K,V>> = ArrayList()

    /**
     * Add Observer. Each ViewTransaction will be executed on every change
     * in the data.
     *
     * @param observer Class with relevant ViewTransaction
     * @see [ZTMapObserver]
     */
    fun addObserver(observer: ZTMapObserver<K,V>) {
        // Changes to the observer list lock this instance, which is a separate lock from the map's
        // own.
        synchronized(this) {
            dataObserver.add(observer)
        }
    }

    /**
     * Remove Observer. Its ViewTransaction will no longer be executed on
     * changes in the data.
     *
     * @param observer Class with relevant ViewTransaction
     * @see [ZTMapObserver]
     */
    fun removeObserver(observer: ZTMapObserver<K,V>) {
        synchronized(this) {
            dataObserver.remove(observer)
        }
    }

    /**
     * Adds or updates a map entry in the HashMap. Makes sure that every list of
     * every [ZTMapObserver] is automatically executed so that the UI always fits
     * the data of the HashMap.
     *
     * @param key Key of [Map.Entry].
     * @param value value of [Map.Entry].
     * @return Old value of the [Map.Entry] if it existed, null else.
     */
    fun put(key: K, value: V): V? {
        // The map is updated before observers run, so a get() inside a callback already returns
        // the new value. Observers run on the calling thread.
        val old = map.put(key, value)
        // A key that was absent, or was mapped to null, is reported as added. Any other existing
        // key is reported as updated, even when the value is unchanged.
        notifyObservers(old == null, key, value)
        return old
    }

    /**
     * Implementation of [Map.putAll]. Adds or updates all given entries. Single
     * entries will be automatically observed and the UI updated.
     *
     * @param from A Map with new or updating elements.
     */
    fun putAll(from: Map<out K, V>) {
        // Each entry notifies separately, in the iteration order of from. An empty map notifies
        // nothing.
        for (entry in from.entries)
            put(entry.key, entry.value)
    }

    /**
     * Implementation of [MutableMap.remove]. Observers are not notified.
     *
     * @param key [Map.Entry] key of the entry to be deleted.
     * @return Old value of the element if it existed, null else.
     */
    fun remove(key: K): V? {
        return map.remove(key)
    }

    /**
     * Notifies the observers and causes the view transactions to be
     * executed so that the UI is in sync with the current data.
     * Observers will know if they have to add or update a ZTMapEntry.
     *
     * @param added `true` = new entry needs to be added to UI.
     * `false` = entry needs to be updated on the UI
     * @param key Key object of entry
     * @param value Value object of entry
     */
    private fun notifyObservers(added: Boolean, key: K, value: V) {
        // Observers run in the order they were added, from a copy of the list taken under its
        // lock, so an observer may add or remove observers meanwhile.
        val observers = synchronized(this) { dataObserver.toList() }
        if (added) {
            for (observer in observers) {
                observer.onEntryAdded(key, value)
            }
        } else {
            for (observer in observers) {
                observer.onEntryUpdated(key, value)
            }
        }
    }

    /**
     * Set of all map entries of type [Map.Entry].
     *
     * @return Set of all [Map.Entry].
     */
    public val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() = map.entries

    /**
     * Set of all keys used by the internal LinkedHashMap.
     *
     * @return Set of all keys.
     */
    public val keys: MutableSet<K>
        get() = map.keys

    /**
     * Size of the internal LinkedHashMap.
     * @return size as int
     */
    public val size: Int
        get() = map.size

    /**
     * Collection of all values used by the internal LinkedHashMap.
     * @return Collection of all values
     */
    public val values: MutableCollection<V>
        get() = map.values

    /**
     * Clear internal LinkedHashMap.
     */
    public fun clear() {
        // Like remove, clearing notifies no observer.
        map.clear()
    }

    /**
     * Indicates if the internal LinkedHashMap is empty.
     * @return true, if empty
     */
    public fun isEmpty(): Boolean {
        return map.isEmpty()
    }

    /**
     * Returns the element from the HashMap with key [key].
     * @param key key of element
     * @return the element if an element with key [key] exists, null else.
     */
    public operator fun get(key: K): V? {
        return map.get(key)
    }

    /**
     * Compares [value] with every value of the internal LinkedHashMap.
     * @return true, if [value] was found.
     */
    public fun containsValue(value: V): Boolean {
        return map.containsValue(value)
    }

    /**
     * Compares [key] with every key of the internal LinkedHashMap.
     * @return true, if [key] was found.
     */
    public fun containsKey(key: K): Boolean {
        return map.containsKey(key)
    }
}
