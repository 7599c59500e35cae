/*
 * Declares an image loading contract with a view path, a callback path and a blocking fetch, plus
 * a cache reset; each load takes an optional cacheKey to keep cached copies of one source apart.
 */
package net.dorletia.app.zetacore.image

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import java.util.concurrent.ExecutionException

interface ZTImageLoader {
    fun loadImage(
        data: String,
        imageView: ImageView,
        cacheKey: String = "",
    )

    fun loadImage(
        url: String,
        cacheKey: String = "",
        onSuccess: (Bitmap) -> Unit,
        onError: () -> Unit,
    )

    @Throws(InterruptedException::class, ExecutionException::class)
    suspend fun getImageDrawable(data: Any, cacheKey: String = ""): Drawable?
    fun clearCache()
}
