package net.dorletia.app.zetacore

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.startup.InitializationProvider
import kotlinx.coroutines.runBlocking
import net.dorletia.app.zetacore.auth.ZTAuthManager
import net.dorletia.app.zetacore.database.ZTDBManager
import net.dorletia.app.zetacore.database.ZTMessageEntity
import net.dorletia.app.zetacore.database.ZTMessageStatus
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import net.dorletia.app.zetacore.image.ZTImageLoader
import net.dorletia.app.zetacore.inappmessage.ZTInAppMessageLifeCycle
import net.dorletia.app.zetacore.inappmessage.ZTInAppMessageScrollerView
import net.dorletia.app.zetacore.inappmessage.ZTInAppPollingState
import net.dorletia.app.zetacore.inappmessage.ZTInAppRepositoryImpl
import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTDynamicImageView
import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTTextView
import net.dorletia.app.zetacore.inappmessage.model.ZTInAppMessage
import net.dorletia.app.zetacore.inappmessage.model.ZTInAppWebViewConfig
import net.dorletia.app.zetacore.network.ZTNetworkClient
import net.dorletia.app.zetacore.network.ZTRequest
import net.dorletia.app.zetacore.network.ZTRestClient
import net.dorletia.app.zetacore.ui.ZTHtmlActivity
import net.dorletia.app.zetacore.user.ZTUserManagerImpl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zetastub.StubBackend

/** Shared set-up; each scenario is its own class, so each gets a fresh JVM (the SDK is built of singletons). */
@RunWith(RobolectricTestRunner::class)
abstract class InAppTestBase {
    lateinit var backend: StubBackend
    lateinit var bsin: String
    /**
     * Callback calls in arrival order, as the hook name and message id, plus the URL for clicks.
     */
    val heard = mutableListOf<String>()
    /**
     * A getter, so the DAO is looked up from the database on each use, after startSdk has run.
     */
    val dao get() = ZTDBManager.db.getMessageEntityDao()

    @After
    fun stop() = backend.stop()

    /**
     * The action is given as type/onclick: the part before the slash becomes the action type and
     * the part after, empty when there is no slash, its android-onclick; for example
     * weblink/webview gives type weblink with onclick webview. The expiration date lies far ahead
     * so the message stays valid.
     */
    fun message(uid: String, action: String, url: String) =
        JSONObject().put("message_uid", uid).put("message_content", JSONObject()
            .put("expiration_date", "2099-01-01T00:00:00Z").put("template_id", "zt-template-01")
            .put("template_component", JSONArray()
                .put(JSONObject().put("type", "label").put("subtype", "title").put("text", "$uid title"))
                .put(JSONObject().put("type", "label").put("subtype", "body").put("text", "$uid body"))
                .put(JSONObject().put("type", "image").put("android-url", "https://img.example/$uid.png")))
            .put("template_actions", JSONArray().put(JSONObject().put("type", action.substringBefore('/'))
                .put("android-onclick", action.substringAfter('/', "")).put("android-url", url))))

    /** Starts the SDK as an app would, with its own image loader (no network for Glide here) and callback. */
    fun start(vararg messages: JSONObject) {
        Robolectric.setupContentProvider(InitializationProvider::class.java) // as at process start, from the manifest
        ZetaClient.imageLoader = object : ZTImageLoader {
            override fun loadImage(data: String, imageView: ImageView, cacheKey: String) = Unit
            override fun loadImage(url: String, cacheKey: String, onSuccess: (Bitmap) -> Unit, onError: () -> Unit) =
                onSuccess(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
            override suspend fun getImageDrawable(data: Any, cacheKey: String): Drawable? = null
            override fun clearCache() = Unit
        }
        backend = startSdk()
        // The bsin is fetched before messages are queued, since the backend keys them by it.
        bsin = runBlocking { ZetaClient.user.getBsin() }!!
        messages.forEach { backend.queueInAppMessage(bsin, it) }
        ZetaClient.inApp.setCallBack(object : ZTInAppMessageLifeCycle {
            override fun willAppear(message: ZTInAppMessage) { heard += "willAppear ${message.messageId}" }
            override fun didAppear(message: ZTInAppMessage) { heard += "didAppear ${message.messageId}" }
            override fun onDismissed(message: ZTInAppMessage) { heard += "onDismissed ${message.messageId}" }
            override fun onClicked(message: ZTInAppMessage, url: String?) { heard += "onClicked ${message.messageId} $url" }
        })
    }

    /** The app comes to the foreground with a network, as on a device. */
    fun foreground(): ActivityController<Activity> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) } // Android reports the default network at once
        return activity
    }

    /**
     * Message rows are keyed IN_APP: plus the uid; null when no row exists.
     */
    fun status(uid: String) = io { dao.getMessage("IN_APP:$uid").singleOrNull()?.status }
    /**
     * Polls for the latest dialog Robolectric has seen, once it is showing.
     */
    fun shownDialog(): Dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
    /**
     * Lists a view and all its descendants depth first, each parent before its children.
     */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Unwraps the dialog's context through ContextWrapper bases until it reaches an Activity, the
     * one the dialog is attached to.
     */
    fun owner(dialog: Dialog) = generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.first { it is Activity }
    /**
     * Clicks the first view, in that depth-first order, that has a click listener.
     */
    fun click(dialog: Dialog) = views(dialog.window!!.decorView).first { it.hasOnClickListeners() }.performClick()
    /**
     * Stops and waits for status false, then starts and waits for true, so a new poll picks up
     * freshly queued messages.
     */
    fun restartPolling() {
        ZetaClient.inApp.stop()
        waitFor { ZetaClient.inApp.status.takeIf { !it } }
        ZetaClient.inApp.start()
        waitFor { ZetaClient.inApp.status.takeIf { it } }
    }

    /** Names of the tracker events that reached the backend, once they pass [until]. */
    fun tracked(until: (List<String>) -> Boolean) = waitFor(until = until) {
        // Meets the sync work's delay and network on each try, since tracker events go out through
        // that work.
        runPendingWork()
        backend.trackerEvents().map { it.getString("event") }
    }
}

class ZTInAppMessageTest : InAppTestBase() {
    @Test
    fun polledMessageShowsWithImageAndADeeplinkClickReachesTheCallback() {
        start(message("a", "deeplink", "app://deal"))
        val activity = foreground().get()
        val dialog = shownDialog()

        val search = backend.requests("messages/search").first()
        assertEquals("Bearer " + backend.requests("oauth/jwt").last().answer().getString("id_token"), search.header("Authorization"))
        assertEquals(bsin, search.body().getJSONObject("filter").getString("bsin"))
        val views = views(dialog.window!!.decorView)
        assertEquals(listOf("a title", "a body"), views.filterIsInstance<ZTTextView>().map { it.text.toString() })
        assertNotNull(views.filterIsInstance<ZTDynamicImageView>().single().drawable)
        assertSame(activity, owner(dialog))
        ZetaClient.inApp.start() // with the message on screen: no second willAppear
        // The pause gives a second poll time to show; the full callback list checked below shows
        // none did.
        Thread.sleep(300)
        val scroller = ZTInAppMessageScrollerView(activity).apply { addView(View(activity).apply { minimumHeight = 100 }) }
        // An exact width of 500 with an unspecified height leaves the scroller to pick its own
        // height.
        scroller.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(100, scroller.measuredHeight) // its content's height on the first measure

        click(dialog)
        // Four callbacks: two on showing, then the click and the dismissal that follows it.
        waitFor { heard.takeIf { it.size == 4 } }
        assertEquals(listOf("willAppear IN_APP:a", "didAppear IN_APP:a", "onClicked IN_APP:a app://deal", "onDismissed IN_APP:a"), heard)
        assertFalse(dialog.isShowing)
        // Waits for the stored status to leave NEW before the tracked events are read.
        waitFor(until = { it != ZTMessageStatus.NEW }) { status("a") }
        assertEquals(listOf("clicked", "delivered", "opened"), tracked { it.size >= 3 }.sorted()) // a dismissal is stored, not tracked
        val clicked = backend.trackerEvents().single { it.getString("event") == "clicked" }.getJSONObject("properties")
        assertEquals("app://deal", clicked.getJSONObject("zt_inapp_message").getString("message_url"))
    }
}

class ZTInAppStopStartTest : InAppTestBase() {
    @Test
    fun dismissIsStoredAndStopHoldsPollingUntilStart() {
        start(message("a", "deeplink", "app://a"))
        // Seeds a stored READ row for this bsin under IN_APP:old, which the purge at start
        // removes.
        io { dao.insert(ZTMessageEntity(null, 0, "", bsin, "IN_APP:old", "{}", "IN_APP", 1, ZTMessageStatus.READ, "")) }
        foreground()
        // Cancelling the dialog, as a back press would, dismisses it without a click.
        shownDialog().cancel()
        waitFor(until = { it == ZTMessageStatus.DISMISSED }) { status("a") }
        assertEquals(null, status("old")) // expired: purged when in-app messaging starts
        assertEquals(listOf("willAppear IN_APP:a", "didAppear IN_APP:a", "onDismissed IN_APP:a"), heard)

        val otherController = Robolectric.buildActivity(Activity::class.java).create()
        val other = otherController.get()
        // The next dialog must attach to this activity, created but never resumed, as the owner
        // check below shows.
        ZetaClient.setActivity(other)
        // a backend serves a message until it expires: "a" again, and a new "b"
        backend.queueInAppMessage(bsin, message("a", "deeplink", "app://a"))
        backend.queueInAppMessage(bsin, message("b", "deeplink", "app://b"))
        restartPolling()
        val dialog = shownDialog()
        assertSame(other, owner(dialog))
        // Index 3 follows a's three callbacks; the requeued a raised no willAppear, and its stored
        // status stays DISMISSED.
        assertEquals("willAppear IN_APP:b", heard[3])
        assertEquals(ZTMessageStatus.DISMISSED, status("a"))
        // Polled until both shown messages have reported opened.
        val events = tracked { it.count { e -> e == "opened" } == 2 }
        assertEquals(2, events.count { it == "delivered" }) // a once, b once
        assertFalse("dismissed" in events) // a cancelled dialog is stored as DISMISSED, not tracked

        val next = Robolectric.buildActivity(Activity::class.java).setup() // the app moves on, and the dialog's activity finishes
        otherController.destroy()
        // Destroying the owning activity takes its dialog down, and the callback hears the
        // dismissal.
        waitFor { heard.takeIf { "onDismissed IN_APP:b" in it } }
        assertFalse(dialog.isShowing)

        backend.queueInAppMessage(bsin, message("c", "deeplink", "app://c"))
        restartPolling()
        val last = shownDialog()
        next.get().finish() // the app's last activity finishes with the message on screen
        next.pause().stop().destroy()
        waitFor { heard.takeIf { "onDismissed IN_APP:c" in it } }
        assertFalse(last.isShowing)
    }
}

class ZTInAppWebLinkTest : InAppTestBase() {
    @Test
    fun weblinksOpenTheHtmlActivityOrTheBrowser() {
        // weblink/webview opens the page in the SDK's HTML activity; the later weblink/webbrowser
        // hands it to the browser through ACTION_VIEW.
        start(message("w", "weblink/webview", "https://example.com/page"))
        ZetaClient.inApp.setInAppWebViewConfig(ZTInAppWebViewConfig(toolbarColorRes = android.R.color.holo_red_dark))
        val app = foreground()
        click(shownDialog())
        // The click starts the HTML activity from the app's activity, read back from that
        // activity's shadow.
        val intent = shadowOf(app.get()).nextStartedActivity
        assertEquals(ZTHtmlActivity::class.java.name, intent.component!!.className)
        // For a weblink the callback gets a null URL, unlike the deeplink case.
        assertTrue("onClicked IN_APP:w null" in heard)

        app.pause() // Android's order: the app's activity pauses, the new one resumes, the old one stops
        val htmlController = Robolectric.buildActivity(ZTHtmlActivity::class.java, intent).setup()
        app.stop()
        val html = htmlController.get()
        // The HTML activity loads the message's URL into its WebView and colors its top bar from
        // the config set above.
        val web = shadowOf(html.findViewById<WebView>(R.id.webView))
        assertEquals("https://example.com/page", web.lastLoadedUrl)
        assertEquals(html.getColor(android.R.color.holo_red_dark), (html.findViewById<View>(R.id.top_bar)!!.background as ColorDrawable).color)
        html.findViewById<View>(R.id.image_refresh)!!.performClick()
        assertEquals(1, web.reloadInvocations)
        web.setCanGoBack(true)
        // Back with history goes back in the WebView and is consumed, leaving the activity open;
        // the close button then finishes it.
        assertTrue(html.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, web.goBackInvocations)
        assertFalse(html.isFinishing)
        html.findViewById<View>(R.id.imageButton)!!.performClick()
        assertTrue(html.isFinishing)
        // The lifecycle is unwound in Android's order before the next poll.
        htmlController.pause()
        app.start().resume()
        htmlController.stop().destroy()

        backend.queueInAppMessage(bsin, message("b", "weblink/webbrowser", "https://example.com/b"))
        restartPolling()
        click(shownDialog())
        val view = shadowOf(app.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/b", view.dataString)

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no app handles the scheme below
        backend.queueInAppMessage(bsin, message("c", "weblink/webbrowser", "nosuchapp://c"))
        restartPolling()
        // With no handler for the scheme, the click starts nothing, yet the dialog is still
        // dismissed.
        click(shownDialog())
        waitFor { heard.takeIf { "onDismissed IN_APP:c" in it } }
        assertEquals(null, shadowOf(app.get()).nextStartedActivity)
        assertTrue(Robolectric.buildActivity(ZTHtmlActivity::class.java).create().get().isFinishing) // no URL
    }
}

class ZTInAppPollingTest : InAppTestBase() {
    @Test
    fun aPauseHoldsPollingWithoutAnErrorAndAStartAfterItPollsInOneLoop() {
        start()
        var polls = 0
        val counting = object : ZTNetworkClient {
            override suspend fun execute(request: ZTRequest) = ZTRestClient.execute(request).also { polls++ }
        }
        // A separate repository built from the SDK's singletons, differing only in its network
        // client, so its polls can be counted.
        val repository = ZTInAppRepositoryImpl(ZTUserManagerImpl, ZTAuthManager, ZTDBManager.db, ZTAndroidDataDataStoreManager, counting)
        val errors = mutableListOf<Exception>()
        var completed = 0
        // Messages are ignored, errors collected and completions counted.
        val begin = { repository.startInAppPollingMessage({ _, _ -> }, { errors += it }, { completed++ }) }
        begin()
        waitFor { polls.takeIf { it == 1 } }
        repository.pauseInAppPollingMessage() // as when the network is lost
        Thread.sleep(300)
        assertEquals(ZTInAppPollingState.PAUSED, repository.getTheInAppPollState())
        assertEquals(0 to 0, errors.size to completed)

        begin() // again, with no stop in between
        waitFor { polls.takeIf { it >= 2 } }
        Thread.sleep(300)
        // A second running loop would add polls, so exactly 2 after the wait shows only one loop
        // runs.
        assertEquals(2, polls)
        repository.stopInAppPollingMessage()
    }
}
