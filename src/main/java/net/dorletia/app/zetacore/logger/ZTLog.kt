/*
 * Pluggable logging sink whose five methods each take a tag and a message.
 */
package net.dorletia.app.zetacore.logger

interface ZTLog {

    fun e(tag: String, message: String)

    fun i(tag: String, message: String)

    fun d(tag: String, message: String)

    fun v(tag: String, message: String)

    fun w(tag: String, message: String)
}
