/*
 * HTTP methods for ZTRequest, written to and read from JSON by name.
 */
package net.dorletia.app.zetacore.network

enum class ZTHttpMethod {
    GET,
    POST,
}
