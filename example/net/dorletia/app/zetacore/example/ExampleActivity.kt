/*
 * Shows how a host app's screen drives the SDK: onCreate initializes ZetaClient with a site id,
 * opt-in and region, then sets the client secret, opts a user in, hands over the activity, submits
 * a user profile, sends an event and a screen name and starts in-app messaging, in that order.
 */
package net.dorletia.app.zetacore.example

import android.app.Activity
import android.os.Bundle
import net.dorletia.app.zetacore.ZTConfig
import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.network.ZTRegion
import net.dorletia.app.zetacore.user.model.ZTUserEmail

/**
 * An app's screen, written as an app that uses the SDK would write it.
 */
class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ZetaClient.initialize(
            applicationContext,
            ZTConfig(clientSiteId = SITE_ID, optIn = true, region = ZTRegion.US)
        )
        ZetaClient.setClientSecret(applicationContext, CLIENT_SECRET)
        ZetaClient.optInForTracking("user-42")
        ZetaClient.setActivity(this)

        ZetaClient.user.builder()
            .setUid("user-42")
            .setEmail(ZTUserEmail("ada@example.com"))
            .submit()
        ZetaClient.event.send("cart_viewed", mapOf("items" to 2))
        ZetaClient.event.trackScreenName("Home")
        ZetaClient.inApp.start()
    }

    companion object {
        /**
         * ExampleRun registers CLIENT_SECRET with the stub backend, so the two values must match.
         */
        const val SITE_ID = "demo-site"
        const val CLIENT_SECRET = "demo-secret"
    }
}
