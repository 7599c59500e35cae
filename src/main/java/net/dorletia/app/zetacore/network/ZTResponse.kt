/*
 * Pairs a request with its HTTP status and an optional body or server error.
 */
package net.dorletia.app.zetacore.network

data class ZTResponse(
    val request: ZTRequest,
    val status: Int,
    val response: String? = null,
    val serverException: ZTException? = null
)
