package com.renvedor.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.reactnativecommunity.webview.RNCWebViewClient

/** Serves the requests of configured hosts through WebViewHttpDiskCache; the rest load as usual. */
class PiBrowserRNCWebViewClient : RNCWebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        WebViewHttpDiskCache.fetch(request) ?: super.shouldInterceptRequest(view, request)
}
