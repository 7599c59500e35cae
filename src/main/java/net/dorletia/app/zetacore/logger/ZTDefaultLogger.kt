/*
 * Routes each of the five ZTLog levels straight to the matching android.util.Log call, passing tag
 * and message through unchanged; it keeps no state, so one shared object serves every caller.
 */
package net.dorletia.app.zetacore.logger

import android.util.Log

/**
 * The default [ZTLog] sink: writes each message to android.util.Log.
 */
object ZTDefaultLogger : ZTLog {

    override fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    override fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    override fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    override fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    override fun w(tag: String, message: String) {
        Log.w(tag, message)
    }
}
