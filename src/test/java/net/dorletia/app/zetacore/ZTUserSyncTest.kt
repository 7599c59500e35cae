/*
 * Checks that user calls are written as rows to the cache database and sent to the backend's
 * mobile_identify endpoint by the user-property sync work. It also checks how failures, opt-out
 * and a region change treat those rows. sync waits for a row, runs queued work until no rows are
 * left, then returns the last subscriber payload; runSyncOnce runs the queued work once and
 * reports its state. Tests in the first class share SDK singletons, so start clears the previous
 * user first. The second class needs an SDK that was never initialized.
 */
package net.dorletia.app.zetacore

import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import net.dorletia.app.zetacore.database.ZTDBManager
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager as Store
import net.dorletia.app.zetacore.network.ZTOptInStatus
import net.dorletia.app.zetacore.network.ZTRegion
import net.dorletia.app.zetacore.network.ZTRequestManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import zetastub.StubBackend
import java.util.UUID

private val app get() = RuntimeEnvironment.getApplication()
/**
 * Takes the current list from the DAO's flow by reading its first emission.
 */
private fun userRows() = io { ZTDBManager.db.getCacheEntityDao().getUserPropertyData().first() }
/**
 * Blocks on the future for the work's current info.
 */
private fun userWork(id: UUID) = WorkManager.getInstance(app).getWorkInfoById(id).get()

/**
 * Waits until the user-property sync work has been queued and returns its info.
 */
private fun queuedUserWork() = waitFor { queuedWork(ZTRequestManager.SYNC_USER_PROPERTY_WORK) }

/** Lets the pending sync work run once and gives its state after that run. */
private fun runSyncOnce(): WorkInfo {
    // Its attempt count before the run is the baseline for the wait below.
    val queued = queuedUserWork()
    runPendingWork()
    // Done once the attempt count has gone up and the work has left RUNNING, for example ENQUEUED
    // again after a retry.
    return waitFor(until = { it.runAttemptCount > queued.runAttemptCount && it.state != WorkInfo.State.RUNNING }) { userWork(queued.id) }
}

/** Waits for the user call to be queued, lets ZTSyncUserPropertyWork send it, and gives what the backend got last. */
private fun sync(backend: StubBackend): JSONObject {
    // A row must exist first, so the call has been queued before any work runs.
    waitFor(until = { it.isNotEmpty() }) { userRows() }
    // Work runs on each poll until the table is empty, whether the row was sent or dropped.
    waitFor(until = { it.isEmpty() }) { runPendingWork(); userRows() }
    // The body of the last request even if it failed, which the 404 case relies on.
    return backend.requests("mobile_identify").last().body().getJSONObject("subscriber")
}

private fun JSONObject.contact() = getJSONArray("contacts").getJSONObject(0)

@RunWith(RobolectricTestRunner::class)
class ZTUserSyncTest {
    private lateinit var backend: StubBackend

    @After
    fun stop() = backend.stop()

    /** Tests here share the SDK's singletons: forget the user of an earlier test, then start. */
    private fun start() {
        // Only after an earlier test initialized the SDK: user data is cleared and the region
        // reset to US, so startSdk starts from the same state each time.
        if (ZetaClient.isInitialized()) io { ZTRequestManager.clearUserData(); Store.storeRegion(ZTRegion.US) }
        backend = startSdk()
    }

    @Test
    fun userCallsAreQueuedAndSentByTheSyncWork() {
        start()
        // Uid and first name go in one builder submit and so in one sync.
        ZetaClient.user.builder().setUid("u-1").setFirstName("Ada").submit()
        val profile = sync(backend)
        val request = backend.requests("mobile_identify").last()
        val subscriber = backend.subscribers(SITE).single()
        assertEquals("/ver2/$SITE/subscribers/mobile_identify", request.path())
        // Each request carries the stored bearer token, the platform and the app instance id as
        // headers.
        assertEquals("Bearer " + io { Store.getBearerToken() }, request.header("Authorization"))
        assertEquals("Android", request.header("zt-platform"))
        assertEquals(io { Store.getInstanceId() }, request.header("zt-app-instance-id"))
        assertEquals(subscriber.getString("id"), profile.getString("bsin")) // filled in by the work
        assertEquals(subscriber.getString("id"), io { Store.getBsin() })
        assertEquals("u-1" to "Ada", subscriber.getString("uid") to subscriber.getString("first_name"))

        // Each later call is synced on its own, and only the last request is checked.
        ZetaClient.user.setAdvertisementId("aid-1")
        assertEquals("aid-1", sync(backend).getJSONObject("properties").getJSONArray("z_maids").getString(0))
        ZetaClient.user.updatePushToken("push-1")
        assertEquals("push-1", sync(backend).contact().getString("contact_value"))
        ZetaClient.user.trackLocation(52.5, 13.4, true)
        val location = sync(backend).getJSONObject("properties")
        assertEquals(52.5 to 13.4, location.getDouble("ns_latitude") to location.getDouble("ns_longitude"))

        // clear() starts a new session: the bsin it answers with is stored.
        ZetaClient.user.clear()
        sync(backend)
        val next = backend.subscribers(SITE).last()
        // The new subscriber links back to the old one through previous_id.
        assertEquals(subscriber.getString("id"), next.getString("previous_id"))
        assertEquals(next.getString("id"), io { Store.getBsin() })
        assertEquals("", io { Store.getUid() }) // the old session's uid is cleared
    }

    // A 401 keeps the row and retries it with a fresh token, a 404 drops it, and a network failure
    // keeps it and counts the retries.
    @Test
    fun failedSyncIsKeptAndRetriedOrDropped() {
        start()
        io { ZetaClient.user.getBsin() }
        // 401: the token is read again and the request resent; the row stays until a new token passes.
        backend.revokeTokens()
        ZetaClient.user.setAppSetId("m-1")
        assertEquals(WorkInfo.State.ENQUEUED, runSyncOnce().state)
        // Six 401 answers during this single run of the work.
        assertEquals(6, backend.requests("mobile_identify").count { it.status() == 401 })
        io { Store.storeBearerToken("") } // the revoked token expires
        assertEquals("m-1", sync(backend).contact().getJSONObject("contact_properties").getString("mtid"))

        // Another error (404, a subscriber the backend doesn't know) drops the row.
        io { Store.storeBsin("unknown") }
        // Synced with the unknown bsin, this ends in a 404 and an empty table.
        ZetaClient.user.setAppSetId("m-2")
        sync(backend)
        assertEquals(404, backend.requests("mobile_identify").last().status())

        // A network failure keeps the row and retries.
        backend.stop()
        // With the backend stopped, every attempt fails at the network.
        ZetaClient.user.setAppSetId("m-3")
        // Run twice before retryCount is checked.
        runSyncOnce()
        assertEquals(WorkInfo.State.ENQUEUED, runSyncOnce().state)
        assertEquals(3, userRows().single().retryCount) // one more for each failed run
    }

    // Opting out cancels queued sync work, empties the rows and the bsin, and stops new user calls
    // from being queued. Opting in with a uid queues a sync again.
    @Test
    fun optOutCancelsAndClearsAndOptInSubmitsTheUid() {
        start()
        io { ZetaClient.user.getBsin() }
        ZetaClient.user.setAppSetId("m-1")
        val queued = queuedUserWork()

        ZetaClient.optOutFromTracking(app)
        waitFor(until = { it.state == WorkInfo.State.CANCELLED }) { userWork(queued.id) }
        waitFor(until = { it.isEmpty() && io { Store.getBsin() } == "" }) { userRows() }
        assertEquals(ZTOptInStatus.OPT_OUT, io { Store.getOptInStatus() })
        ZetaClient.user.setAdvertisementId("aid-1")
        ZetaClient.user.builder().setUid("u-1").submit()
        // Gives half a second for a row to appear if either call queued one.
        Thread.sleep(500)
        assertTrue(userRows().isEmpty())

        ZetaClient.optInForTracking("u-2")
        assertEquals("u-2", sync(backend).getString("uid"))
        assertEquals(ZTOptInStatus.OPT_IN, io { Store.getOptInStatus() })
    }

    @Test
    fun anotherRegionWipesUserDataAndSyncsDeviceDetails() {
        start()
        val bsin = io { ZetaClient.user.getBsin() }
        ZetaClient.initialize(app, ZTConfig(clientSecret = SECRET, clientSiteId = SITE, optIn = true, region = ZTRegion.EU))
        val device = sync(backend)
        assertNotEquals(bsin, device.getString("bsin"))
        assertEquals(backend.subscribers(SITE).last().getString("id"), device.getString("bsin"))
        // Robolectric reports its device model as robolectric.
        assertEquals("robolectric", device.contact().getJSONObject("contact_properties").getString("device_model"))
        assertEquals(ZTRegion.EU, io { Store.getRegion() })
    }
}

/** Runs in a JVM of its own: the SDK must not have been initialized yet. */
@RunWith(RobolectricTestRunner::class)
class ZTUserSyncPushTokenBeforeInitTest {
    /**
     * updatePushToken gets only the context, before any initialize; the sync after startSdk must
     * still carry the token.
     */
    @Test
    fun pushTokenGivenBeforeInitializeIsSyncedByInitialize() {
        ZetaClient.updatePushToken(app, "push-0")
        val backend = startSdk()
        // try/finally stops the backend, as this class has no After method.
        try {
            assertEquals("push-0", sync(backend).contact().getString("contact_value"))
        } finally {
            backend.stop()
        }
    }
}
