/*
 * Reuses the community WebView manager, but when event emitters are attached it sets a
 * PiBrowserRNCWebViewClient on each wrapped WebView without calling the base method.
 */
package com.renvedor.webview

import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewWrapper

class PiBrowserRNCWebViewManager : RNCWebViewManager() {
    override fun addEventEmitters(reactContext: ThemedReactContext, view: RNCWebViewWrapper) {
        view.webView.webViewClient = PiBrowserRNCWebViewClient()
    }
}
