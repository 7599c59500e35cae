/*
 * Drives event syncing end to end against the stub backend: events and tracker events are queued
 * as database rows of their type, sync work is enqueued under ZTRequestManager's unique names, and
 * runPendingWork meets its delay and network so rows go out in batches and are removed once
 * accepted. Each test clears user data first, as the class's tests share the SDK's stores. App
 * lifecycle events, failed sends and the works' observable pending map are covered too.
 */
package net.dorletia.app.zetacore

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.dorletia.app.zetacore.common.ZTMapObserver
import net.dorletia.app.zetacore.common.ZTObservableLinkedHashMap
import net.dorletia.app.zetacore.database.ZTDBManager
import net.dorletia.app.zetacore.database.ZTEventType
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import net.dorletia.app.zetacore.events.ZTEventFactory
import net.dorletia.app.zetacore.network.ZTRequestManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zetastub.StubBackend

@RunWith(RobolectricTestRunner::class)
class ZTEventSyncTest {
    private lateinit var backend: StubBackend

    @After
    fun stop() = backend.stop()

    /** The tests of a class share the SDK's stores: start each from a fresh install's token, bsin and queue. */
    private fun start() = startSdk().also { io { ZTRequestManager.clearUserData() } }

    /**
     * Reads every cached row on the IO dispatcher, as the DAO must not run on the main thread,
     * then keeps one event type.
     */
    private fun rows(type: ZTEventType) =
        io { ZTDBManager.db.getCacheEntityDao().getAll() }.filter { it.eventType == type }

    /**
     * Waits until sync work is queued before meeting its constraints, or runPendingWork would find
     * nothing to release.
     */
    private fun syncEvents() {
        waitFor { queuedWork(ZTRequestManager.SYNC_EVENT_WORK) }
        runPendingWork()
    }

    /**
     * Gives the length of the named JSON array in each request's body to that path, in request
     * order, which is each batch's size.
     */
    private fun sizes(path: String, key: String) = backend.requests(path).map { it.body().getJSONArray(key).length() }

    @Test
    fun eventsAndTrackerEventsReachTheBackendInBatches() {
        backend = start()
        ZetaClient.user.trackLocation(1.5, 2.5, true)
        waitFor { rows(ZTEventType.USER_PROPERTY).firstOrNull() } // the location is set before the user update is queued
        repeat(30) { ZetaClient.event.send("purchase", mapOf("n" to it)) }
        ZetaClient.event.trackScreenName("Home")
        repeat(101) { ZetaClient.event.trackPushEvent("delivered", mapOf("channel" to "push-notification")) }
        ZetaClient.event.trackCommunicationTrackerEvent("clicked", mapOf("channel" to "mobile_inapp"), "in_app_event")
        // 31 events are 30 purchases plus the screen view; 102 tracker events are 101 pushes plus
        // the click.
        waitFor(until = { it == 31 + 102 }) { rows(ZTEventType.EVENT).size + rows(ZTEventType.COMMUNICATION_TRACKER_EVENT).size }
        val bsin = runBlocking { ZetaClient.user.getBsin() } // events were queued without it

        // Runs pending work on each try until all 31 events have arrived; the sizes checked below
        // show they went as a batch of 30 and one of 1.
        val sent = waitFor(until = { it.size == 31 }) { runPendingWork(); backend.activities(SITE) }
        assertTrue(sent.all { it.getJSONObject("subscriber").getString("anon_id") == bsin })
        val screen = sent.single { it.getString("event") == "app_viewed" }.getJSONObject("properties")
        assertEquals("Home", screen.getString("zt_screen_name"))
        assertEquals(1.5, screen.getJSONObject("zt_location").getDouble("latitude"), 0.0)
        assertEquals(listOf(30, 1), sizes("activities/batch", "activities"))
        assertTrue(backend.requests("activities/batch").all { it.header("zt-platform") == "Android" }) // bearer and common headers
        waitFor(until = { it == 102 }) { backend.trackerEvents().size }
        // The 102 tracker events go out as a batch of 100 and one of 2.
        assertEquals(listOf(100, 2), sizes("native_push/message_events", "_json"))
        waitFor(until = { it }) { rows(ZTEventType.EVENT).isEmpty() && rows(ZTEventType.COMMUNICATION_TRACKER_EVENT).isEmpty() }

        // The works' pending map: an observer may remove itself while it is notified.
        val pending = ZTObservableLinkedHashMap<Long, String>()
        val added = mutableListOf<Long>()
        pending.addObserver(object : ZTMapObserver<Long, String> {
            override fun onEntryAdded(key: Long, value: String) { added += key; pending.removeObserver(this) }
        })
        // The first put notifies the observer, which removes itself, so the second put reaches no
        // one and only key 1 is recorded.
        pending.put(1L, "a")
        pending.put(2L, "b")
        assertEquals(listOf(1L), added)
    }

    @Test
    fun appLifecycleEventsFollowTheProcessLifecycle() {
        // As Android does at process start: the manifest's androidx.startup provider starts the process lifecycle.
        val context = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        backend = start()

        val activity = Robolectric.buildActivity(Activity::class.java).setup() // foreground
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // background, after the process lifecycle's delay
        activity.start().resume() // foreground again
        waitFor(until = { it }) { runBlocking { ZTAndroidDataDataStoreManager.isFirstEventSend() } }
        runBlocking { ZTEventFactory.provideEventUseCase(context).appInstalled() } // as the next process's first start would
        runBlocking { ZetaClient.user.getBsin() }
        // Four EVENT rows: app_closed, app_opened for each of the two foregrounds, and the
        // app_installed added by hand.
        waitFor(until = { it == 4 }) { rows(ZTEventType.EVENT).size }
        val names = waitFor(until = { it.size == 4 }) { runPendingWork(); backend.activities(SITE) }.map { it.getString("event") }
        // Sorted, as the order in which the backend received them is not checked.
        assertEquals(listOf("app_closed", "app_installed", "app_opened", "app_opened"), names.sorted())
        waitFor { backend.subscribers(SITE).single().getJSONArray("contacts").getJSONObject(0)
            .getJSONObject("contact_properties").optString("platform").ifEmpty { null } } // device details synced
    }

    @Test
    fun failedSendsKeepTheRowsForARetryOrDropThem() {
        backend = start()
        runBlocking { ZetaClient.user.getBsin() }
        ZetaClient.event.send("kept", emptyMap())

        val url = backend.baseUrl()
        // The endpoint property is set back to the stopped backend's URL, so the next send fails
        // to connect.
        backend.stop() // network failure: kept, retry count raised, retried
        System.setProperty(StubBackend.ENDPOINT_PROPERTY, url)
        syncEvents()
        waitFor(until = { it.runAttemptCount == 1 }) { queuedWork(ZTRequestManager.SYNC_EVENT_WORK) }
        assertEquals(2, rows(ZTEventType.EVENT).single().retryCount)

        backend.start()
        backend.revokeTokens() // 401: the token is read again for each of 6 tries, then kept for a retry
        runPendingWork()
        waitFor(until = { it.runAttemptCount == 2 }) { queuedWork(ZTRequestManager.SYNC_EVENT_WORK) }
        assertEquals(List(6) { 401 }, backend.requests("activities/batch").map { it.status() })
        // Expiring the stored token makes the next run fetch a fresh one, which the restarted
        // backend accepts.
        runBlocking { ZTAndroidDataDataStoreManager.storeBearerTokenExpiry(0) } // the stored token expires
        waitFor(until = { it.isNotEmpty() }) { runPendingWork(); backend.activities(SITE) } // as the device retries a failed run
        waitFor(until = { it }) { rows(ZTEventType.EVENT).isEmpty() }

        System.setProperty(StubBackend.ENDPOINT_PROPERTY, backend.baseUrl() + "moved/") // 404: dropped
        ZetaClient.event.send("dropped", emptyMap())
        // Polled on the last batch request's status, since earlier requests in the list answered
        // 401 or 200.
        waitFor(until = { it == 404 }) { runPendingWork(); backend.requests("activities/batch").last().status() }
        waitFor(until = { it }) { rows(ZTEventType.EVENT).isEmpty() }
    }
}
