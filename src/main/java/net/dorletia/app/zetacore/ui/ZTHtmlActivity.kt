/*
 * Shows a URL passed in the launching intent inside a WebView, under a top bar with close and
 * refresh buttons. onCreate sets the layout, then handleIntent reads the URL and an optional
 * colour config. It tints the bar and buttons, wires the buttons and loads the page through
 * ZTWebViewClient with JavaScript enabled. Without a URL the activity finishes at once, and the
 * back key steps back through the WebView history before leaving.
 */
package net.dorletia.app.zetacore.ui

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import net.dorletia.app.zetacore.R
import net.dorletia.app.zetacore.inappmessage.model.ZTInAppWebViewConfig
import net.dorletia.app.zetacore.logger.ZTLogger

class ZTHtmlActivity : Activity() {

    private var currentUrl: String? = null
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_html)
        handleIntent()
    }

    private fun handleIntent() {
        currentUrl = intent.getStringExtra("web_url")
        // From API 33 the typed getParcelableExtra overload is used; older releases fall back to
        // the untyped one.
        val webViewConfig: ZTInAppWebViewConfig? = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                "in-app_web_view_config",
                ZTInAppWebViewConfig::class.java
            )
        } else {
            intent.getParcelableExtra(
                "in-app_web_view_config"
            )
        }

        // The views and the WebView are set up only when a URL is present, so webView stays
        // uninitialised otherwise.
        currentUrl?.apply {
            ZTLogger.log(message = "Requested URL: $this")

            val btnClose = findViewById<ImageButton>(R.id.imageButton)!!
            val btnRefresh = findViewById<ImageButton>(R.id.image_refresh)!!
            val topBar = findViewById<RelativeLayout>(R.id.top_bar)!!

            webViewConfig?.closeButtonColorRes?.let {
                applyColorToView(btnClose, it, false)
            }
            webViewConfig?.toolbarColorRes?.let {
                applyColorToView(topBar, it, true)
            }
            webViewConfig?.refreshButtonColorRes?.let {
                applyColorToView(btnRefresh, it, false)
            }

            btnClose.setOnClickListener {
                finish()
            }
            btnRefresh.setOnClickListener {
                webView.reload()
            }

            webView = findViewById(R.id.webView)!!
            webView.webViewClient = ZTWebViewClient()
            webView.settings.javaScriptEnabled = true
            webView.loadUrl(this)
        }

        if(currentUrl == null)
            finish()

        // An empty URL still goes through the setup and load above before the activity finishes
        // here.
        if(currentUrl.isNullOrEmpty())
            finish()
    }

    private fun applyColorToView(view: View, @ColorRes resColor: Int, isBackground: Boolean) {
        val color = ContextCompat.getColor(this, resColor)

        if(isBackground)
            view.setBackgroundColor(color)
        else if(view is ImageButton){
            // mutate gives this button its own drawable state, so the tint does not reach other
            // users of the same drawable.
            view.drawable?.mutate()?.let {
                DrawableCompat.setTint(it, color)
                view.setImageDrawable(it)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The isInitialized check is needed because webView is never assigned when no URL was
            // given.
            if(::webView.isInitialized && webView.canGoBack()){
                webView.goBack()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

}
