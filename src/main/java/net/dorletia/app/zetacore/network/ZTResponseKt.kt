/*
 * Adds an isSuccess check that treats any status from 200 through 299 as success.
 */
@file:JvmName("ZTResponseKt")

package net.dorletia.app.zetacore.network

val ZTResponse.isSuccess: Boolean get() = (status in 200 until 300)
