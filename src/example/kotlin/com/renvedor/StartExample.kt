package com.renvedor

import android.app.Activity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ThemedReactContext
import com.melberex.CloudXModule
import com.renvedor.webview.PiBrowserCacheModule
import com.renvedor.webview.PiBrowserRNCWebViewManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on a JVM (mvn test -Pstart): React Native's part is played by JsHost, which takes
 * MainApplication's packages, creates the native modules and view managers from them and calls
 * them as JavaScript would. It prints every promise result and every event JavaScript receives.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val host = JsHost()

    @Test
    fun start() {
        // Port 0 lets the system pick a free port, which piBrowser reads back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                println("  server <- GET ${exchange.requestURI}")
                val body = "<h1>${exchange.requestURI.path}</h1>".toByteArray()
                exchange.responseHeaders.add("Cache-Control", "max-age=3600")
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
                exchange.close()
            }
            start()
        }
        try {
            piBrowser("http://127.0.0.1:${server.address.port}")
            cloudX()
        } finally {
            server.stop(0)
        }
    }

    private fun piBrowser(origin: String) {
        println("== PiBrowser")
        val cache: PiBrowserCacheModule = host.module("PiBrowserCache")
        // The host must be the origin's host, 127.0.0.1. For any other host the cache's fetch
        // returns null and the request falls back to the web view's usual handling.
        cache.configure(JavaOnlyMap.of("hosts", JavaOnlyArray.of(JavaOnlyMap.of("host", "127.0.0.1", "cacheSizeMb", 5.0))))
        val manager: PiBrowserRNCWebViewManager = host.viewManager("RNCWebView")
        val webView = manager.createView(1, ThemedReactContext(host.context, host.context), null, null, JSResponderHandler()).webView
        for (path in listOf("/index.html", "/about.html", "/index.html")) {
            // A null response means the request was not intercepted, and both printed fields then
            // read null.
            val response = webView.webViewClient.shouldInterceptRequest(webView, JsHost.webRequest("$origin$path"))
            println("web view <- $path: ${response?.statusCode} ${response?.data?.use { it.readBytes().decodeToString() }}")
        }
        js("PiBrowserCache.getCacheStats") { cache.getCacheStats(it) }
    }

    private fun cloudX() {
        println("== CloudX")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Resuming with an activity gives the module one to show ads from. Without it, a show only
        // sends a display-failed event.
        host.context.onHostResume(activity)
        val cloudX: CloudXModule = host.module("CloudX")
        js("CloudX.initialize") { cloudX.initialize("1.0.0", "demo-app-key", it) }
        cloudX.loadInterstitial("interstitial-1")
        cloudX.showInterstitial("interstitial-1", "level_end", null)
        cloudX.loadRewarded("rewarded-1")
        cloudX.showRewarded("rewarded-1", "shop", null)
        cloudX.createBanner("banner-1", "BOTTOM_CENTER")
        cloudX.showBanner("banner-1")
        val bids = JavaOnlyArray.of(
            JavaOnlyMap.of("platform", "PUBMATIC", "price", 1.2, "partnerName", "pubmatic"),
            JavaOnlyMap.of("platform", "ADMOB", "adUnitId", "admob-1", "manualRevenuePerImpressionUSD", 0.8),
        )
        js("CloudX.arbiter") { cloudX.arbiter(JavaOnlyMap.of("bids", bids), it) }
        // idle() runs the work the calls above left pending, so their device events are recorded
        // before they are printed.
        host.idle()
        host.deviceEvents.forEach { (name, data) -> println("JS event $name: ${show(data)}") }
    }

    private fun js(name: String, call: (Promise) -> Unit) {
        val result = JsHost.RecordingPromise()
        call(result.promise)
        host.idle()
        result.await()
        // A rejection prints only its code; otherwise the resolved value is printed.
        println("JS <- $name: ${result.rejectionCode?.let { "rejected $it" } ?: show(result.value)}")
    }

    private fun show(value: Any?): Any? = when (value) {
        is ReadableMap -> value.toHashMap()
        is ReadableArray -> value.toArrayList()
        else -> value
    }
}
