/*
 * Turns the platform's default-network callbacks into a cold flow of connectivity statuses. Each
 * collector registers its own callback when collection starts and gets one status per callback
 * event, with consecutive repeats dropped. The callback is unregistered when collection ends.
 */
package net.dorletia.app.zetacore.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class ZTNetworkConnectivityObserver(context: Context): ZTConnectivityObserver {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun observe(): Flow<ZTConnectivityObserver.STATUS> {
        return callbackFlow {
            val networkCallback = object: ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // trySend does not suspend and puts each status in the flow's buffer at once,
                    // so statuses arrive in the order the callbacks ran.
                    trySend(ZTConnectivityObserver.STATUS.AVAILABLE)
                }

                override fun onUnavailable() {
                    trySend(ZTConnectivityObserver.STATUS.UNAVAILABLE)
                }

                override fun onLost(network: Network) {
                    trySend(ZTConnectivityObserver.STATUS.LOST)
                }

                // maxMsToLive is dropped, so collectors learn only that the network is losing, not
                // how long it has left.
                override fun onLosing(network: Network, maxMsToLive: Int) {
                    trySend(ZTConnectivityObserver.STATUS.LOSING)
                }
            }
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            // Suspends the producer until the collector cancels, which keeps the callback
            // registered; callbackFlow fails if its block returns without awaitClose.
            awaitClose {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            }
        }.distinctUntilChanged()    // skip consecutive duplicate values
    }
}
