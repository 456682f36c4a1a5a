package com.cyritia.cust.gardenlight.activity.ball

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cyritia.cust.gardenlight.activity.BaseActivity

/**
 * Shows the music site passed under the "site" extra; links open inside, back goes back through
 * the pages before it closes the screen.
 */
class OnlineMusic : BaseActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        intent.getStringExtra("site")?.let { webView.loadUrl(it) }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
