/*
 * Keeps navigation inside the calling WebView: each requested URL is logged and loaded into that
 * view, and the method returns true. With no view it returns false and leaves the load to WebView.
 */
package net.dorletia.app.zetacore.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import net.dorletia.app.zetacore.logger.ZTLogger

class ZTWebViewClient: WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        view?:return false

        ZTLogger.log(message = "URL Redirection:${request?.url}")
        view.loadUrl(request?.url.toString())
        return true
    }

}
