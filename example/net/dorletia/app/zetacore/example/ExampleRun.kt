package net.dorletia.app.zetacore.example

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import net.dorletia.app.zetacore.runPendingWork
import net.dorletia.app.zetacore.push.ZTPushService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zetastub.AndroidKeyStoreProvider
import zetastub.StubBackend

/**
 * Runs [ExampleActivity] under Robolectric against the stand-in backend, doing for the host only
 * what Android, an app's merged manifest and Firebase's delivery would do, then prints what the
 * backend received. Started by the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The host: the keystore, the backend, WorkManager, the manifest's androidx.startup provider
        // (it starts the process lifecycle), and the user's grant of notifications.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AndroidKeyStoreProvider.install()
        val backend = StubBackend().start()
        backend.registerClientSecret(ExampleActivity.CLIENT_SECRET)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )

        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        settle()

        // Firebase's delivery of a push message of the SDK.
        Robolectric.buildService(ZTPushService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("device").setData(
                mapOf(
                    "com.zmp.android.message_id" to "push-1",
                    "com.zmp.android.title" to "Welcome",
                    "com.zmp.android.body" to "Thanks for trying the example"
                )
            ).build()
        )
        settle()

        println(backend.report())
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        notifications.allNotifications.forEach {
            println("notification posted: ${it.extras.getString("android.title")} / ${it.extras.getString("android.text")}")
        }
        backend.stop()
    }

    /** Lets the SDK's background work and its sync work (its delay and network met) run. */
    private fun settle() {
        repeat(10) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(300)
            runPendingWork()
        }
    }
}
