/*
 * Runs coroutines on the IO dispatcher under the supplied Job; cancel() cancels that Job and so
 * every coroutine started here.
 */
package net.dorletia.app.zetacore.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

class ZTIOScope(private val job: Job) : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    fun cancel() {
        job.cancel()
    }
}
