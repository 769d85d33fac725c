package com.renvedor.webview

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * One HTTP disk cache (OkHttp's) per configured host under the app's cache directory, each bounded
 * by that host's size. PiBrowserRNCWebViewClient serves the web view's requests through it.
 */
object WebViewHttpDiskCache {
    class Stats(val host: String, val sizeBytes: Long, val maxSizeBytes: Long, val active: Boolean)

    private var root: File? = null
    /** The last size given for every host configured so far. */
    private val maxBytesByHost = mutableMapOf<String, Long>()
    private var activeHosts: Set<String> = emptySet()
    private var excludedHosts: Set<String> = emptySet()
    private var revalidatePaths: List<String> = emptyList()
    private val clients = mutableMapOf<String, OkHttpClient>()

    @Synchronized
    fun init(context: Context) {
        if (root == null) root = File(context.cacheDir, "pi_webview_http_cache")
    }

    /**
     * A null list keeps that setting. A host left out is no longer active; its files stay until it
     * is cleared.
     */
    @Synchronized
    fun configure(hosts: List<Pair<String, Long>>?, excludedHosts: List<String>?, revalidatePaths: List<String>?) {
        if (hosts != null) {
            for ((host, maxBytes) in hosts) {
                if (maxBytesByHost.put(host, maxBytes) != maxBytes) closeClient(host)
            }
            activeHosts = hosts.map { it.first }.toSet()
            clients.keys.filter { it !in activeHosts }.forEach(::closeClient)
        }
        if (excludedHosts != null) this.excludedHosts = excludedHosts.toSet()
        if (revalidatePaths != null) this.revalidatePaths = revalidatePaths
    }

    @Synchronized
    fun clearHost(host: String) {
        closeClient(host)
        root?.let { File(it, host).deleteRecursively() }
    }

    @Synchronized
    fun clearAll() {
        clients.keys.toList().forEach(::closeClient)
        root?.deleteRecursively()
    }

    /** Every configured host and every host with files on disk. */
    @Synchronized
    fun stats(): List<Stats> {
        val dir = root
        val onDisk = dir?.listFiles()?.filter { it.isDirectory }?.map { it.name }.orEmpty()
        return (activeHosts + onDisk).map { host ->
            val sizeBytes = dir?.let { File(it, host).walk().filter { f -> f.isFile }.sumOf { f -> f.length() } } ?: 0L
            Stats(host, sizeBytes, maxBytesByHost[host] ?: 0L, host in activeHosts)
        }
    }

    /**
     * Fetches a GET request of an active, non-excluded host through its cache; paths under a
     * revalidate path are revalidated with the server (max-age=0 sends the cached copy's validators,
     * and a 304 serves that copy). Null lets the web view load the request.
     */
    fun fetch(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (request.method != "GET") return null
        val client = clientFor(url.host ?: return null) ?: return null
        val builder = Request.Builder().url(url.toString())
        request.requestHeaders?.forEach { (name, value) -> builder.header(name, value) }
        if (revalidatePaths.any { url.path.orEmpty().startsWith(it) }) {
            builder.cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
        }
        val response = try {
            client.newCall(builder.build()).execute()
        } catch (e: IOException) {
            return null
        }
        // The web view takes no redirect from here; it follows it itself.
        if (response.code in 300..399) {
            response.close()
            return null
        }
        val body = response.body!!
        val contentType = body.contentType()
        return WebResourceResponse(
            contentType?.let { "${it.type}/${it.subtype}" } ?: "application/octet-stream",
            contentType?.charset()?.name(),
            response.code,
            response.message.ifBlank { "OK" },
            response.headers.toMap(),
            body.byteStream()
        )
    }

    /** A size of 0 bytes caches nothing. */
    @Synchronized
    private fun clientFor(host: String): OkHttpClient? {
        val dir = root ?: return null
        val maxBytes = maxBytesByHost[host] ?: 0L
        if (host !in activeHosts || host in excludedHosts || maxBytes <= 0L) return null
        return clients.getOrPut(host) { OkHttpClient.Builder().cache(Cache(File(dir, host), maxBytes)).build() }
    }

    private fun closeClient(host: String) {
        clients.remove(host)?.cache?.close()
    }
}
