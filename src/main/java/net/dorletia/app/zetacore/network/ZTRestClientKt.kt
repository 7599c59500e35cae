/*
 * Declares the thread stats tag that execute applies to its network traffic.
 */
@file:JvmName("ZTRestClientKt")

package net.dorletia.app.zetacore.network

internal const val ZTCLIENT_NETWORK_TAG = 1001
