package net.dorletia.app.zetacore

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Polls [block] until it gives a value that passes [until], running the main looper between tries:
 * the SDK does its work on background coroutines.
 */
fun <T> waitFor(timeoutMs: Long = 15_000, until: (T) -> Boolean = { true }, block: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        block()?.let { if (until(it)) return it }
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
