/*
 * Wraps an operation's outcome as either a value or a ZTException, so callers branch with when
 * instead of catching.
 */
package net.dorletia.app.zetacore.common

import net.dorletia.app.zetacore.network.ZTException

sealed class ZTResult<out T> {
    data class Success<out T>(val data: T) : ZTResult<T>()
    data class Error(val exception: ZTException) : ZTResult<Nothing>()

    companion object {
        fun <T> success(data: T): ZTResult<T> = Success(data)
        fun error(exception: ZTException): ZTResult<Nothing> = Error(exception)
    }

    /**
     * Error is a ZTResult of Nothing, so it is returned unchanged as any result type; transform
     * runs only on Success.
     */
    fun <R> map(transform: (T) -> R): ZTResult<R> =
        when (this) {
            is Success -> Success(transform(this.data))
            is Error -> this
        }

}
