/*
 * Checks ZTLogger against a backend from startSdk. A CRITICAL message is posted as an error log
 * that carries message and device details. A missing client secret makes the report fail, leaving
 * only a line in the Android log. Other levels reach that log only while ZTLogger.isEnabled is
 * true. Each test stores its backend in a lateinit field so stop can shut it down afterwards, and
 * ShadowLog collects what reached android.util.Log.
 */
package net.dorletia.app.zetacore

import net.dorletia.app.zetacore.logger.ZTLogLevel
import net.dorletia.app.zetacore.logger.ZTLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import zetastub.StubBackend

@RunWith(RobolectricTestRunner::class)
class ZTLoggerTest {
    /**
     * Every test assigns it before anything else, as stop reads it after each test.
     */
    private lateinit var backend: StubBackend

    @After
    fun stop() = backend.stop()

    /**
     * Matches by substring, so the text counts if it appears anywhere in any captured message.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    @Test
    fun criticalMessageIsReportedWithTheDeviceDetails() {
        backend = startSdk()
        ZTLogger.log(level = ZTLogLevel.CRITICAL, tag = "E42", message = "disk full", errorId = "id-1")

        val log = waitFor { backend.errorLogs().firstOrNull() }
        val details = log.getJSONObject("message_details")
        assertEquals("id-1", details.getString("error_id"))
        assertEquals("E42", details.getString("error_code"))
        assertEquals("disk full", details.getString("error_message"))
        assertEquals("0.1.8", log.getJSONObject("device_details").getString("app_version"))
    }

    @Test
    fun withoutBearerTokenTheReportFailsAndIsLogged() {
        backend = startSdk(clientSecret = null, loggingEnabled = true)
        ZTLogger.log(level = ZTLogLevel.CRITICAL, message = "lost")

        // takeIf turns false into null, so the wait lasts until the failure line shows up.
        waitFor { logged("ReportError Api is Failing").takeIf { it } }
        // Checked only after the failure was logged, so the report has had its chance to arrive.
        assertTrue(backend.errorLogs().isEmpty())
    }

    @Test
    fun otherLevelsReachTheLogOnlyWhenLoggingIsEnabled() {
        backend = startSdk(loggingEnabled = true)
        ZTLogger.log(level = ZTLogLevel.INFO, message = "shown")
        // Turned off between the two calls, so the second INFO message must stay out of the log.
        ZTLogger.isEnabled = false
        ZTLogger.log(level = ZTLogLevel.INFO, message = "hidden")

        assertTrue(logged("shown"))
        assertTrue(!logged("hidden"))
    }
}
