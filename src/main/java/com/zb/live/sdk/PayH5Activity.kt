package com.zb.live.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.SdkRuntime

/**
 * Shows the pay page the H5 page opens (pay_openH5) in a WebView; the page itself does the paying.
 * When it closes, the H5 page is told that the wallet may have changed.
 */
class PayH5Activity : Activity() {
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = WebView(this)
        // Scripts and DOM storage are on; the plain WebViewClient keeps links inside this WebView.
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = WebViewClient()
        setContentView(view)
        webView = view
        view.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy, and the reference is dropped.
        webView?.destroy()
        webView = null
        // Only a real finish notifies; a configuration-change destroy does not.
        if (isFinishing) SdkRuntime.notifyWalletChanged()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "url"

        fun createIntent(context: Context, url: String): Intent =
            Intent(context, PayH5Activity::class.java).putExtra(EXTRA_URL, url)
    }
}
