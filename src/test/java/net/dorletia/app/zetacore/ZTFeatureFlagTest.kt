/*
 * Checks that a feature flag the client disables stays off: isEnabled answers through a callback,
 * which enabled() polls until it is set, and a fresh repository that fetches flags still reports
 * the disabled flag off while an unknown name reads as enabled.
 */
package net.dorletia.app.zetacore

import kotlinx.coroutines.runBlocking
import net.dorletia.app.zetacore.feature_flag.ZTFeatureFlagManagerImpl
import net.dorletia.app.zetacore.feature_flag.ZTFeatureFlagRepositoryImpl
import net.dorletia.app.zetacore.network.ZTRestClient
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zetastub.StubBackend

@RunWith(RobolectricTestRunner::class)
class ZTFeatureFlagTest {
    private lateinit var backend: StubBackend

    @After
    fun stop() = backend.stop()

    private fun enabled(name: String): Boolean {
        var answer: Boolean? = null
        ZTFeatureFlagManagerImpl.isEnabled(name) { answer = it }
        return waitFor { answer }
    }

    @Test
    fun clientDisabledFlagStaysOffThroughFetchesAndRestarts() {
        backend = startSdk()
        assertTrue(enabled("in_app"))

        ZTFeatureFlagManagerImpl.disableFeature("in_app")
        waitFor { (!enabled("in_app")).takeIf { it } }

        // The remote side says enabled: a client-disabled flag is not overwritten.
        val restarted = ZTFeatureFlagRepositoryImpl(ZTRestClient)
        restarted.featureFlagMap["in_app"] = true
        runBlocking { restarted.fetchFeatureFlag() }
        assertFalse(runBlocking { restarted.isEnabled("in_app") })
        assertTrue(runBlocking { restarted.isEnabled("other") })
    }
}
