/*
 * Exposes network connectivity changes as a flow of four states.
 */
package net.dorletia.app.zetacore.common

import kotlinx.coroutines.flow.Flow

interface ZTConnectivityObserver {

    enum class STATUS {
        AVAILABLE,
        LOST,
        LOSING,
        UNAVAILABLE
    }

    fun observe(): Flow<STATUS>
}
