/*
 * Drives ZTPushService with Firebase RemoteMessages and checks what reaches the
 * NotificationManager, the app's callbacks and the backend's tracker events. Tests run in name
 * order and share the SDK's singletons, so a_ runs while the SDK is still uninitialized and later
 * tests start it with startSdk. setUp grants the notification permission and installs an image
 * loader before any initialize. deliver hands each message to a freshly built service. tracked
 * fetches the bsin, then runs queued WorkManager work until the expected number of events with one
 * name has arrived.
 */
package net.dorletia.app.zetacore

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import androidx.core.app.NotificationCompat
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import net.dorletia.app.zetacore.constants.ZTEndPoint
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import net.dorletia.app.zetacore.image.ZTImageLoader
import net.dorletia.app.zetacore.network.ZTRegion
import net.dorletia.app.zetacore.push.PlayServicesStatus
import net.dorletia.app.zetacore.push.ZTNotificationActionProxyReceiver
import net.dorletia.app.zetacore.push.ZTNotificationChannel
import net.dorletia.app.zetacore.push.ZTNotificationConfig
import net.dorletia.app.zetacore.push.ZTNotificationInfo
import net.dorletia.app.zetacore.push.ZTPush
import net.dorletia.app.zetacore.push.ZTPushService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zetastub.AndroidKeyStoreProvider
import zetastub.StubBackend

/** Tests share the SDK's singletons: the first one runs before the SDK is ever initialized. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ZTPushTest {
    /**
     * Getters, so each access reads the application and notification manager of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * A 7 by 3 bitmap; b_ recognises the big picture by these dimensions.
     */
    private val picture = Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888)
    /**
     * Assigned by each test; stop shuts it down afterwards.
     */
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        // Granted before every test, as each one expects notifications to be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // An app's own loader, set before initialize: it "loads" any URL into [picture].
        ZetaClient.imageLoader = object : ZTImageLoader {
            override fun loadImage(data: String, imageView: ImageView, cacheKey: String) = Unit
            override fun loadImage(url: String, cacheKey: String, onSuccess: (Bitmap) -> Unit, onError: () -> Unit) =
                if (url.startsWith("https://img/")) onSuccess(picture) else onError()
            override suspend fun getImageDrawable(data: Any, cacheKey: String) = null
            override fun clearCache() = Unit
        }
    }

    @After
    fun stop() = backend.stop()

    /**
     * Builds a new ZTPushService through Robolectric for every call and passes it one
     * RemoteMessage made from the given data pairs.
     */
    private fun deliver(vararg data: Pair<String, String>) =
        Robolectric.buildService(ZTPushService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("to").setData(mapOf(*data)).build())

    /**
     * Blocks until each child job of ztioScope has completed, so coroutines the service launched
     * finish before the assertions.
     */
    private fun idleSdk() = runBlocking { ZetaClient.ztioScope.coroutineContext.job.children.forEach { it.join() } }

    /** The properties of the tracker events named [event], once [count] of them reach the backend. */
    private fun tracked(event: String, count: Int): List<JSONObject> {
        runBlocking { ZetaClient.user.getBsin() } // as an app's start would have fetched it
        // Compares the size of the filtered list, so it waits until exactly count events named
        // event have arrived.
        return waitFor(until = { it.size == count }) {
            // Runs queued WorkManager work on every poll, so tracking requests go out before the
            // backend is read again.
            runPendingWork()
            backend.trackerEvents().filter { it.getString("event") == event }.map { it.getJSONObject("properties") }
        }
    }

    /**
     * Tracker properties nest the message id inside zt_message_id.
     */
    private fun JSONObject.messageId() = getJSONObject("zt_message_id").getString("message_id")

    /**
     * Runs first by name. With no configuration stored, m0 posts nothing but still reaches the
     * callback. Once a configuration is stored and a launcher activity exists, m1 starts the SDK
     * from it, posts to the default channel with a content intent for the launcher, and is tracked
     * as delivered.
     */
    @Test
    fun a_beforeInitializeAMessageUsesTheStoredConfigurationOrPostsNothing() {
        // Set up by hand here, along with the backend and WorkManager, since this test starts
        // without startSdk.
        AndroidKeyStoreProvider.install()
        backend = StubBackend().start().apply { registerClientSecret(SECRET) }
        // SynchronousExecutor runs enqueued work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val heard = mutableListOf<Map<String, String>>()
        ZTPush.setZtNotificationCallback { heard.add(it) }

        // m0 arrives before any configuration is stored.
        deliver("com.zmp.android.message_id" to "m0")
        // Waits for the coroutines the service launched, so the empty check isn't made too early.
        idleSdk()
        assertTrue(manager.allNotifications.isEmpty())
        assertFalse(ZetaClient.isInitialized())

        // Stores a configuration as an earlier app start would have; the next message initializes
        // the SDK from it.
        ZTAndroidDataDataStoreManager.init(app)
        runBlocking { ZTAndroidDataDataStoreManager.storeConfiguration(ZTConfig(clientSecret = SECRET, clientSiteId = SITE, optIn = true, region = ZTRegion.US)) }
        // A launcher activity is registered so the content intent has something to open when no
        // deeplink is given.
        val launcher = ComponentName(app, "net.dorletia.app.Launcher")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        deliver("com.zmp.android.title" to "T", "com.zmp.android.body" to "B", "com.zmp.android.message_id" to "m1")

        val posted = waitFor { manager.allNotifications.singleOrNull() }
        assertTrue(ZetaClient.isInitialized())
        assertEquals(ZTPush.DEFAULT_NOTIFICATION_CHANNEL_ID, posted.channelId)
        assertEquals(launcher, shadowOf(posted.contentIntent).savedIntent.component)
        // Both messages reached the app callback, m0 included, though only m1 was posted.
        assertEquals(listOf("m0", "m1"), heard.map { it["com.zmp.android.message_id"] })
        // Only m1 was tracked as delivered.
        assertEquals(listOf("m1"), tracked("delivered", 1).map { it.messageId() })

        // Called while the SDK is already initialized from the stored US configuration; its EU
        // region must still take effect.
        ZetaClient.initialize(app, ZTConfig(clientSecret = SECRET, clientSiteId = SITE, optIn = true, region = ZTRegion.EU))
        waitFor { ZTEndPoint.region.takeIf { it == ZTRegion.EU } } // the app's region, after the start from the stored one
    }

    /**
     * Posts one message that uses every supported key and checks that each one lands on the
     * notification. A message without the com.zmp.android keys goes only to the non-ZT callback.
     */
    @Test
    fun b_aRichMessagePostsEverythingItCarriesAndIsTrackedAsDelivered() {
        backend = startSdk()
        // Notifications from here on use the channel news.
        ZTPush.initConfig(ZTNotificationConfig(notificationChannel = ZTNotificationChannel("news", "News", "d")))
        val heard = mutableListOf<Map<String, String>>()
        val others = mutableListOf<RemoteMessage>()
        ZTPush.setZtNotificationCallback { heard.add(it) }
        ZTPush.setNonZtNotificationCallback { others.add(it) }
        // Two buttons; the second names a drawable for its icon and runs in the background.
        val actions = """[{"action_title":"Open","action_value":"open","action_is_foreground":true},
            {"action_title":"Later","action_value":"later","action_is_foreground":false,"action_icon":"zt_ic_refresh"}]"""

        deliver(
            "com.zmp.android.message_id" to "m2", "com.zmp.android.title" to "Title", "com.zmp.android.body" to "Body",
            "com.zmp.android.icon" to "zt_ic_close", "com.zmp.android.color" to "FF0000",
            "com.zmp.android.notification_priority" to "PRIORITY_HIGH", "com.zmp.android.visibility" to "SECRET",
            "com.zmp.android.notification_count" to "3", "com.zmp.android.tag" to "news-tag",
            "com.zmp.android.sticky" to "true", "com.zmp.android.deeplink" to "app://item/7",
            "com.zmp.android.actions" to actions, "com.zmp.android.media_url" to "https://img/p.png"
        )
        // Carries no com.zmp.android keys, so it is not handled as this SDK's message.
        deliver("title" to "not ours")

        val n = waitFor { manager.allNotifications.singleOrNull() }
        val content = shadowOf(n.contentIntent).savedIntent
        // The local id travels in the content intent's extras; together with the tag it identifies
        // the posted notification.
        val localId = content.getIntExtra("com.zmp.android.push.LOCAL_ID", 0)
        assertEquals(n, manager.getNotification("news-tag", localId))
        assertEquals("news", n.channelId)
        assertEquals("Title", shadowOf(n).contentTitle)
        assertEquals("Body", shadowOf(n).contentText)
        assertEquals(R.drawable.zt_ic_close, n.smallIcon.resId)
        // The color FF0000 parses to Color.RED.
        assertEquals(Color.RED, n.color)
        assertEquals(NotificationCompat.PRIORITY_HIGH, n.priority)
        assertEquals(Notification.VISIBILITY_SECRET, n.visibility)
        assertEquals(3, n.number)
        // sticky true makes the notification ongoing.
        assertTrue(shadowOf(n).isOngoing)
        assertEquals(Intent.ACTION_VIEW to "app://item/7", content.action to content.dataString)
        // The big picture came from the loader for media_url and is compared by size.
        assertEquals(picture.width to picture.height, shadowOf(n).bigPicture.let { it.width to it.height })
        // Dismissing goes through ZTNotificationActionProxyReceiver with the dismiss action.
        val delete = shadowOf(n.deleteIntent).savedIntent
        assertEquals(ZTPush.NOTIFICATION_ACTION_DISMISS, delete.action)
        assertEquals(ZTNotificationActionProxyReceiver::class.java.name, delete.component?.className)
        assertEquals(listOf("Open", "Later"), n.actions.map { it.title })
        // A foreground button's intent uses its action_value as the intent action.
        assertEquals("open", shadowOf(n.actions[0].actionIntent).savedIntent.action)
        assertEquals(R.drawable.zt_ic_refresh, n.actions[1].getIcon().resId)
        assertEquals(listOf("m2"), heard.map { it["com.zmp.android.message_id"] })
        assertEquals(listOf("not ours"), others.map { it.data["title"] })
        assertEquals(listOf("m2"), tracked("delivered", 1).map { it.messageId() })
    }

    /**
     * Background buttons and swipes reach the action callback and are tracked as clicks. After a
     * button press on an auto-cancel channel the notification is gone. A channel with autoCancel
     * false keeps it until removeNotification is called.
     */
    @Test
    fun c_buttonsSwipesAndTapsAreTrackedAndCancelAsTheChannelSays() {
        backend = startSdk()
        val actions = """[{"action_title":"Later","action_value":"later","action_is_foreground":false},
            {"action_title":"Never","action_value":"never","action_is_foreground":false}]"""
        val heard = mutableListOf<ZTNotificationInfo>()
        ZTPush.setActionBackgroundCallback { heard.add(it) }
        ZTPush.initConfig(ZTNotificationConfig(notificationChannel = ZTNotificationChannel("a", "A", "d")))
        deliver("com.zmp.android.message_id" to "m3", "com.zmp.android.tag" to "t", "com.zmp.android.actions" to actions)
        val first = waitFor { manager.allNotifications.singleOrNull() }
        // Each background button's intent carries its action_value as an extra.
        assertEquals(listOf("later", "never"), first.actions.map { shadowOf(it.actionIntent).savedIntent.getStringExtra("action_value") })

        // Sending the Later intent calls the background callback and, on channel a, removes the
        // notification.
        first.actions[0].actionIntent.send()
        assertEquals("later", waitFor { heard.singleOrNull() }.actionInfo?.actionValue)
        assertTrue(manager.allNotifications.isEmpty())

        // Channel k keeps notifications after they are handled.
        ZTPush.initConfig(ZTNotificationConfig(notificationChannel = ZTNotificationChannel("k", "K", "d", autoCancel = false)))
        // A color name, blue, is accepted as well as a hex value.
        deliver("com.zmp.android.message_id" to "m4", "com.zmp.android.deeplink" to "app://x", "com.zmp.android.color" to "blue")
        val second = waitFor { manager.allNotifications.singleOrNull() }
        assertEquals(Color.BLUE, second.color)
        // A swipe; the callback records m4 as its second entry.
        second.deleteIntent.send()
        assertEquals("m4", waitFor { heard.getOrNull(1) }.id)
        // Still posted, because channel k does not auto-cancel.
        assertEquals(listOf(second), manager.allNotifications)

        // Reads the info a tap would deliver from the content intent; tracking it and removing it
        // by local id play the part of the app's tap handling.
        val tap = ZTPush.getNotificationInfo(shadowOf(second.contentIntent).savedIntent)!!
        assertEquals("m4" to "app://x", tap.id to tap.deepLink)
        ZTPush.trackEvent(tap)
        ZTPush.removeNotification(app, tap.localNotificationId)
        assertTrue(manager.allNotifications.isEmpty())
        // Three clicks: the Later button, the swipe as dismissed and the tap as tapped. A set is
        // used because their order isn't checked.
        assertEquals(setOf("m3" to "later", "m4" to "dismissed", "m4" to "tapped"),
            tracked("clicked", 3).map { it.messageId() to it.getJSONObject("zt_click_action").getString("action_identifier") }.toSet())
    }

    /**
     * onNewToken stores the token. fetchDeviceToken and checkGooglePlayServicesStatus answer at
     * once, with null and MISSING_GPS, as the assertions right after each call show.
     */
    @Test
    fun d_aNewTokenReachesTheSdkWhileFetchingOneWithoutFirebaseGivesNull() {
        backend = startSdk()
        Robolectric.buildService(ZTPushService::class.java).create().get().onNewToken("tok-1")
        // Polls the data store until it holds tok-1.
        waitFor(until = { it == "tok-1" }) { runBlocking { ZTAndroidDataDataStoreManager.getFirebasePushToken() } }

        val tokens = mutableListOf<String?>()
        ZTPush.fetchDeviceToken { tokens.add(it) }
        assertEquals(listOf<String?>(null), tokens)
        val statuses = mutableListOf<PlayServicesStatus>()
        ZTPush.checkGooglePlayServicesStatus(app) { statuses.add(it) }
        assertEquals(listOf(PlayServicesStatus.MISSING_GPS), statuses)
    }
}
