/*
 * Implements ZTImageLoader on one Glide RequestManager created from the given context. Every load
 * passes its cacheKey to Glide as a signature, so the same source under a different key is fetched
 * and cached as a separate entry. There are three load paths: straight into an ImageView, to
 * Bitmap callbacks, or as a blocking fetch of a Drawable. clearCache resets Glide's caches as a
 * whole.
 */
package net.dorletia.app.zetacore.image

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.annotation.WorkerThread
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import java.util.concurrent.ExecutionException

class ZTGlideImageDownloader(private val context: Context) : ZTImageLoader {
    /**
     * Glide.with binds requests to the given context's lifecycle: an Activity context pauses and
     * clears them with that Activity.
     */
    private val imageLoader: RequestManager = Glide.with(context)

    @SuppressLint("CheckResult")
    override fun loadImage(
        data: String,
        imageView: ImageView,
        cacheKey: String,
    ) {
        // Glide cancels any earlier request on the same ImageView before starting this one, so a
        // reused view shows only the latest load.
        imageLoader.load(data)
            .signature(ObjectKey(cacheKey))
            .into(imageView)
    }

    @SuppressLint("CheckResult")
    override fun loadImage(
        url: String,
        cacheKey: String,
        onSuccess: (Bitmap) -> Unit,
        onError: () -> Unit,
    ) {
        // submit() starts the load without a view, and the returned future is dropped, so the
        // result reaches the caller only through the listener.
        imageLoader.load(url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean,
                ): Boolean {
                    onError()
                    return true  // 返回true表示已处理，target不会再收到失败回调
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    onSuccess(resource.toBitmap())
                    return true  // 返回true表示已处理，target不会再收到图片
                }
            })
            .signature(ObjectKey(cacheKey))
            .submit()
    }


    @WorkerThread
    @Throws(InterruptedException::class, ExecutionException::class)
    override suspend fun getImageDrawable(data: Any, cacheKey: String): Drawable? {
        // get() blocks the calling thread until the load ends, which is why this must run off the
        // main thread; a failed load is thrown as ExecutionException.
        val future = imageLoader.asDrawable()
            .load(data)
            .signature(ObjectKey(cacheKey))
            .submit()
        return future.get()
    }

    override fun clearCache() {
        // Drops the memory and disk caches for every entry, not only those under one cacheKey.
        // Glide clears memory only on the main thread and the disk cache only off it.
        Handler(Looper.getMainLooper()).post { Glide.get(context).clearMemory() }
        Thread { Glide.get(context).clearDiskCache() }.start()
    }
}
