package net.dorletia.app.zetacore

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.dorletia.app.zetacore.network.ZTRegion
import net.dorletia.app.zetacore.network.ZTRequestManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zetastub.AndroidKeyStoreProvider
import zetastub.StubBackend

const val SITE = "site-1"
const val SECRET = "client-secret-1"

/** Runs [block] off the main thread, as the SDK's database and store calls must be. */
fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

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

/**
 * Does for the host what Android and an app's merged manifest would: the keystore stand-in,
 * WorkManager (its test form, which lets a test meet delays and constraints), the stand-in
 * backend; then initializes the SDK as an app would.
 */
fun startSdk(
    clientSecret: String? = SECRET,
    optIn: Boolean = true,
    region: ZTRegion = ZTRegion.US,
    loggingEnabled: Boolean = false
): StubBackend {
    AndroidKeyStoreProvider.install()
    val backend = StubBackend().start()
    backend.registerClientSecret(SECRET)
    val context = RuntimeEnvironment.getApplication()
    WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )
    ZetaClient.initialize(
        context,
        ZTConfig(clientSecret = clientSecret, clientSiteId = SITE, optIn = optIn, region = region, isLoggingEnabled = loggingEnabled)
    )
    return backend
}

/** Meets the delay and network constraint of the SDK's pending sync work, as the device would. */
fun runPendingWork() {
    val context = RuntimeEnvironment.getApplication()
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    for (name in listOf(ZTRequestManager.SYNC_USER_PROPERTY_WORK, ZTRequestManager.SYNC_EVENT_WORK)) {
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }
            .forEach {
                driver.setAllConstraintsMet(it.id)
                driver.setInitialDelayMet(it.id)
            }
    }
}

/**
 * The named sync work that waits to run. A run chained after a running one stands beside it in
 * the unique work's list, in no set order, so it is picked out by its state.
 */
fun queuedWork(name: String): WorkInfo? = WorkManager.getInstance(RuntimeEnvironment.getApplication())
    .getWorkInfosForUniqueWork(name).get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }
