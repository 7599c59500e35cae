/*
 * Checks that initialize moves ZetaClient from uninitialized to initialized and stores the given
 * ZTConfig in the data store. It asserts isInitialized is false first, so it needs a JVM where no
 * other test has initialized the SDK.
 */
package net.dorletia.app.zetacore

import kotlinx.coroutines.runBlocking
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import net.dorletia.app.zetacore.network.ZTRegion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZetaClientInitializeTest {

    @Test
    fun initializeSetsUpTheSdkAndStoresTheConfiguration() {
        val context = RuntimeEnvironment.getApplication()
        val config = ZTConfig(clientSiteId = "site-1", optIn = true, region = ZTRegion.EU)
        assertFalse(ZetaClient.isInitialized())

        ZetaClient.initialize(context, config)

        assertTrue(ZetaClient.isInitialized())
        // Polled until the data store gives a configuration back.
        val stored = waitFor { runBlocking { ZTAndroidDataDataStoreManager.getConfiguration() } }
        // A null secret is read back as an empty one.
        assertEquals(config.copy(clientSecret = ""), stored)
    }
}
