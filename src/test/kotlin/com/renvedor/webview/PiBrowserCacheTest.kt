/*
 * Exercises PiBrowserCacheModule as JS drives it: each test configures cached, excluded and
 * revalidated hosts and paths, then loads pages through the client that PiBrowserRNCWebViewManager
 * installs on its web view, against a local HTTP server that counts requests per path. A load asks
 * the client first and reads the URL itself when the client returns null, so the server's count
 * shows whether a page came from the cache. Module calls that settle a promise are awaited through
 * RecordingPromise.
 */
package com.renvedor.webview

import android.webkit.WebViewClient
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ThemedReactContext
import com.renvedor.JsHost
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PiBrowserCacheTest {
    private val host = JsHost()
    private val module: PiBrowserCacheModule = host.module("PiBrowserCache")
    /**
     * Requests are counted per path in concurrent collections because the handler runs on the
     * server's threads while the test thread reads them.
     */
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    private val revalidated = ConcurrentHashMap.newKeySet<String>()
    /**
     * Port 0 makes the OS pick a free port, read back into port; a backlog of 0 means the system
     * default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hits.getOrPut(exchange.requestURI.path) { AtomicInteger() }.incrementAndGet()
            // Every response may be cached for 600 seconds and carries ETag v1, so whether a
            // repeat load reaches the server depends only on the module's configuration.
            exchange.responseHeaders.add("Cache-Control", "max-age=600")
            exchange.responseHeaders.add("ETag", "\"v1\"")
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // A request that sends the ETag back is a revalidation: it gets 304 with no body
            // (length -1) and its path is recorded.
            if (exchange.requestHeaders.getFirst("If-None-Match") == "\"v1\"") {
                revalidated += exchange.requestURI.path
                exchange.sendResponseHeaders(304, -1)
            } else {
                val body = "page ${exchange.requestURI.path}".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }
    private val port = server.address.port

    /** A web view as JS creates it, with the client that the PiBrowser web view manager installs. */
    private val webView by lazy {
        val manager: PiBrowserRNCWebViewManager = host.viewManager("RNCWebView")
        manager.createView(1, ThemedReactContext(host.context, host.context), null, null, JSResponderHandler()).webView
    }
    private val client: WebViewClient get() = webView.webViewClient

    @Before
    fun startEmpty() {
        // Clears every cache before each test and waits for the promise, so a load can only be
        // served from what that test cached.
        settle { module.clearAllCaches(it) }
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun secondRequestOfConfiguredHostIsServedFromCache() {
        module.configure(config(hosts = listOf(host("127.0.0.1", 1.0))))

        // The first load misses and reaches the server; the second is answered by the client, so
        // /a is hit once.
        assertEquals("page /a", load("127.0.0.1", "/a"))
        assertEquals("page /a", load("127.0.0.1", "/a"))
        assertEquals(1, hits("/a"))
    }

    @Test
    fun excludedHostsRevalidatePathsAndOtherHostsReachTheServer() {
        module.configure(
            config(
                hosts = listOf(host("127.0.0.1", 1.0), host("localhost", 1.0)),
                excludedHosts = listOf(7, "localhost"),
                revalidatePaths = listOf(false, "/live"),
            )
        )
        // Over two rounds, localhost is excluded, so both its loads reach the server without the
        // ETag; /live/feed matches the /live prefix, so its second load is revalidated, gets 304
        // and still shows the cached body.
        repeat(2) {
            assertEquals("page /excluded", load("localhost", "/excluded"))
            assertEquals("page /live/feed", load("127.0.0.1", "/live/feed"))
        }

        assertEquals(2, hits("/excluded"))
        assertEquals(2, hits("/live/feed"))
        assertEquals(setOf("/live/feed"), revalidated)
        // A host missing from the configuration and a POST to a configured host both get null,
        // leaving the web view to fetch them itself.
        assertNull(client.shouldInterceptRequest(webView, JsHost.webRequest("http://example.invalid/")))
        assertNull(client.shouldInterceptRequest(webView, JsHost.webRequest("http://127.0.0.1:$port/a", method = "POST")))
    }

    @Test
    fun clearCacheEmptiesOneHostAndRejectsABlankHost() {
        module.configure(config(hosts = listOf(host("127.0.0.1", 1.0), host("localhost", 1.0))))
        load("127.0.0.1", "/a")
        load("localhost", "/b")

        // Clearing one host resolves true; afterwards only /a misses again, while /b is still
        // served from localhost's cache with 1 hit.
        assertEquals(true, settle { module.clearCache("127.0.0.1", it) }.value)
        load("127.0.0.1", "/a")
        load("localhost", "/b")
        assertEquals(2, hits("/a"))
        assertEquals(1, hits("/b"))

        val blank = settle { module.clearCache(" ", it) }
        assertEquals("pi_cache_error", blank.rejectionCode)
    }

    @Test
    fun clearAllCachesEmptiesEveryHost() {
        module.configure(config(hosts = listOf(host("127.0.0.1", 1.0), host("localhost", 1.0))))
        load("127.0.0.1", "/a")
        load("localhost", "/b")

        assertEquals(true, settle { module.clearAllCaches(it) }.value)
        assertEquals(0.0, stats().getDouble("totalBytes"), 0.0)
        load("127.0.0.1", "/a")
        load("localhost", "/b")
        assertEquals(2, hits("/a"))
        assertEquals(2, hits("/b"))
    }

    @Test
    fun cacheStatsReportEachHostAndTheTotal() {
        module.configure(config(hosts = listOf(host("127.0.0.1", 1.5), host("localhost", 0.5))))
        load("127.0.0.1", "/a")

        val stats = stats()
        val hosts = stats.getArray("hosts")!!
        val cached = hosts.getMap(0)!!
        assertEquals("127.0.0.1", cached.getString("host"))
        assertTrue(cached.getDouble("bytes") > 0)
        assertEquals(1572864.0, cached.getDouble("maxBytes"), 0.0)
        assertEquals(1.5, cached.getDouble("maxMb"), 0.0)
        assertTrue(cached.getBoolean("active"))
        assertEquals(0.0, hosts.getMap(1)!!.getDouble("bytes"), 0.0)
        assertEquals(cached.getDouble("bytes"), stats.getDouble("totalBytes"), 0.0)
    }

    @Test
    fun hostLeftOutOfConfigIsInactiveButCountsUntilCleared() {
        module.configure(config(hosts = listOf(host("127.0.0.1", 1.0))))
        load("127.0.0.1", "/a")
        module.configure(config(hosts = listOf(host("localhost", 1.0))))

        val dropped = hostStats().single { it["host"] == "127.0.0.1" }
        assertFalse(dropped["active"] as Boolean)
        assertTrue((dropped["bytes"] as Double) > 0)
        load("127.0.0.1", "/a")
        assertEquals(2, hits("/a"))
    }

    @Test
    fun hostEntriesAndSizesAreParsedLeniently() {
        val entries = JavaOnlyArray.of(
            "not a map",
            JavaOnlyMap.of("host", 5),
            JavaOnlyMap.of("host", "no-size"),
            JavaOnlyMap.of("host", "text-size", "cacheSizeMb", "2"),
            JavaOnlyMap.of("host", "half", "cacheSizeMb", 0.5),
        )
        module.configure(JavaOnlyMap.of("hosts", entries))

        // Only map entries with a string host appear, so "not a map" and host 5 are dropped; a
        // missing or text size gives 0 bytes, and 0.5 MB gives 524288.
        val sizes = hostStats().associate { it["host"] to it["maxBytes"] }
        assertEquals(mapOf("no-size" to 0.0, "text-size" to 0.0, "half" to 524288.0), sizes)
    }

    @Test
    fun nullConfigAndMissingListsKeepTheSettings() {
        module.configure(config(hosts = listOf(host("127.0.0.1", 1.0)), excludedHosts = listOf("127.0.0.1")))
        module.configure(null)
        module.configure(JavaOnlyMap.of("hosts", "not an array"))

        load("127.0.0.1", "/a")
        load("127.0.0.1", "/a")
        assertEquals(2, hits("/a"))
        assertEquals(listOf("127.0.0.1"), hostStats().map { it["host"] })
    }

    private fun host(name: String, cacheSizeMb: Double) = JavaOnlyMap.of("host", name, "cacheSizeMb", cacheSizeMb)

    private fun config(hosts: List<Any>, excludedHosts: List<Any> = emptyList(), revalidatePaths: List<Any> = emptyList()) =
        JavaOnlyMap.of(
            "hosts", JavaOnlyArray.from(hosts),
            "excludedHosts", JavaOnlyArray.from(excludedHosts),
            "revalidatePaths", JavaOnlyArray.from(revalidatePaths),
        )

    /**
     * Waits up to 10 seconds for the recording promise to settle, so this works whether the module
     * settles it at once or on another thread.
     */
    private fun settle(call: (com.facebook.react.bridge.Promise) -> Unit) = JsHost.RecordingPromise().also { call(it.promise) }.await()

    private fun stats() = settle { module.getCacheStats(it) }.value as ReadableMap

    private fun hostStats() = stats().getArray("hosts")!!.toArrayList().map { (it as ReadableMap).toHashMap() }

    private fun hits(path: String) = hits[path]?.get() ?: 0

    /** What the web view shows for a page: the client's response, or the server's when it passes. */
    private fun load(hostName: String, path: String): String {
        val url = "http://$hostName:$port$path"
        // Null from the client means the web view would fetch the page itself, so the URL is read
        // directly and counts as a server hit; otherwise the body stream is read, closed and
        // decoded as UTF-8.
        val response = client.shouldInterceptRequest(webView, JsHost.webRequest(url))
            ?: return java.net.URL(url).readText()
        return response.data.use { it.readBytes().decodeToString() }
    }
}
