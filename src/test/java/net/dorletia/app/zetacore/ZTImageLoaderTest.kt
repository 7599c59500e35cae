/*
 * Exercises the Glide-backed image loader on local files written with ImageIO, and checks that an
 * image loader the app assigns before initialize is kept. Loads go to a success callback for a 4
 * by 3 PNG, to an error callback for a missing file, and into an ImageView, each polled with
 * waitFor since they finish off the test thread.
 */
package net.dorletia.app.zetacore

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import net.dorletia.app.zetacore.image.ZTGlideImageDownloader
import net.dorletia.app.zetacore.image.ZTImageLoader
import net.dorletia.app.zetacore.network.ZTRegion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ZTImageLoaderTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Writes a 4 by 3 PNG to the cache dir and returns its file URI, so the loads need no network.
     */
    private fun pngUrl(): String {
        val file = File(context.cacheDir, "red.png")
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file)
        return file.toURI().toString()
    }

    @Test
    fun glideLoaderLoadsIntoViewsAndCallbacksAndReportsFailures() {
        val loader = ZTGlideImageDownloader(context)
        val url = pngUrl()
        var loaded: Bitmap? = null
        var failed = false

        loader.loadImage(url, "k1", onSuccess = { loaded = it }, onError = {})
        loader.loadImage(File(context.cacheDir, "missing.png").toURI().toString(), "k2", onSuccess = {}, onError = { failed = true })
        // Fixed 4 by 3 layout params give the view a known target size.
        val view = ImageView(context).apply { layoutParams = ViewGroup.LayoutParams(4, 3) }
        loader.loadImage(url, view, "k3")

        assertEquals(4, waitFor { loaded }.width)
        waitFor { failed.takeIf { it } }
        assertNotNull(waitFor<Drawable> { view.drawable })
        // Clearing from the main thread, then idling the looper, runs any work the clear posted
        // there.
        loader.clearCache() // from the main thread
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun appLoaderSetBeforeInitializeIsKept() {
        val own = object : ZTImageLoader {
            override fun loadImage(data: String, imageView: ImageView, cacheKey: String) {}
            override fun loadImage(url: String, cacheKey: String, onSuccess: (Bitmap) -> Unit, onError: () -> Unit) {}
            override suspend fun getImageDrawable(data: Any, cacheKey: String): Drawable? = null
            override fun clearCache() {}
        }
        ZetaClient.imageLoader = own
        // Initialize runs after the assignment; the same instance afterwards shows it was not
        // replaced by a default loader.
        ZetaClient.initialize(context, ZTConfig(clientSiteId = SITE, optIn = true, region = ZTRegion.US))
        assertSame(own, ZetaClient.imageLoader)
    }
}
