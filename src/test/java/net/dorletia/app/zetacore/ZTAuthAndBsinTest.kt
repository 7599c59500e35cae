/*
 * Checks the SDK's credentials against the stub backend: the client secret is stored encrypted
 * with an IV and decrypted back, the bearer token is reused until it expires and comes back empty
 * when the backend refuses or the URL is plain http, and the bsin is fetched from the backend,
 * stored and passed to the change listener. Each test starts the SDK through startSdk, and the
 * @After stops whichever backend the field holds last.
 */
package net.dorletia.app.zetacore

import kotlinx.coroutines.runBlocking
import net.dorletia.app.zetacore.auth.ZTAuthManager
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import zetastub.StubBackend

@RunWith(RobolectricTestRunner::class)
class ZTAuthAndBsinTest {
    private lateinit var backend: StubBackend

    @After
    fun stop() = backend.stop()

    @Test
    fun clientSecretIsStoredEncryptedAndReadBack() {
        // The secret reaches the SDK only through setClientSecret here, not through the config.
        backend = startSdk(clientSecret = null)
        ZetaClient.setClientSecret(RuntimeEnvironment.getApplication(), SECRET)

        val stored = waitFor(until = { it.isNotEmpty() }) { runBlocking { ZTAndroidDataDataStoreManager.getAppAuthKey() } }
        assertNotEquals(SECRET, stored)
        assertNotEquals("", runBlocking { ZTAndroidDataDataStoreManager.getAppAuthKeyIV() })
        assertEquals(SECRET, runBlocking { ZTAuthManager.getAuthKey() })
    }

    @Test
    fun bearerTokenIsReusedUntilItExpiresAndEmptyWhenRefused() {
        backend = startSdk()
        // A one-second lifetime lets the 1,100 ms sleeps outlast the token; the request count
        // taken next then shows exactly two fetches follow, one for the first call and one after
        // expiry.
        backend.setTokenExpiresIn(1)
        runBlocking { ZTAndroidDataDataStoreManager.storeBearerToken("") } // drop any token fetched while starting
        val tokenRequests = backend.requests("oauth/jwt").size
        val first = runBlocking { ZTAuthManager.getBearerToken() }
        assertNotEquals("", first)
        assertEquals(first, runBlocking { ZTAuthManager.getBearerToken() })
        Thread.sleep(1_100)
        val second = runBlocking { ZTAuthManager.getBearerToken() }
        assertNotEquals(first, second)
        assertEquals(tokenRequests + 2, backend.requests("oauth/jwt").size)

        backend.stop()
        backend = StubBackend().start() // knows no client secret: refuses
        Thread.sleep(1_100)
        assertEquals("", runBlocking { ZTAuthManager.getBearerToken() })
        System.setProperty(StubBackend.ENDPOINT_PROPERTY, backend.baseUrl().replace("https:", "http:"))
        assertEquals("", runBlocking { ZTAuthManager.getBearerToken() }) // a plain http URL fails as an error too
    }

    @Test
    fun bsinComesFromTheBackendAndReachesTheListener() {
        backend = startSdk()
        val heard = mutableListOf<String?>()
        ZetaClient.setOnBsinChange { heard.add(it) }

        val bsin = runBlocking { ZetaClient.user.getBsin() }

        assertEquals(backend.subscribers(SITE).single().getString("id"), bsin)
        assertEquals(bsin, runBlocking { ZTAndroidDataDataStoreManager.getBsin() })
        // The listener may be told later, so its last value is polled until it equals the bsin.
        waitFor { heard.lastOrNull()?.takeIf { it == bsin } }
    }
}
