package io.cloudx.sdk.internal.httpclient

import android.content.Context

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The single OkHttp factory for all SDK networking.
 *
 * Each pre-built client is a process-wide singleton held in a [ContextSingleton].
 *
 * Interceptors/listeners layered on every variant:
 *  - [UserAgentInterceptor]: applies the `User-Agent` from [UserAgentProvider].
 *  - the logging interceptor from `createLoggingInterceptor()`.
 *  - [ConnectionStateInterceptor]: network interceptor tracking connection state.
 *  - [ConnectionStateEventListener] wrapping the [OkHttpMetricsEventListener] factory.
 *  - **timeouts**: connect 15 s / read 30 s / write 30 s /
 *    `callTimeout(30 s)`, retry-on-connection-failure disabled.
 *  - explicit DNS: [CloudXResilientDns].
 *
 * Two plain transport variants are exposed:
 *  - [instance] — the standard client.
 *  - [pingingInstance] — same stack with `pingInterval(25 s)` so idle pooled
 *    connections are kept alive between calls.
 *
 * Gzip variants ([gzipInstance], [pingingGzipInstance]) are derived via OkHttp `newBuilder()`,
 * sharing the parent's connection pool. Callers pick a client via [clientFor]/[gzipClientFor],
 * routed off the unified-host predicate ([isUnifiedHost]).
 */
object CloudXHttpClient {

    /**
     * Seconds between pings on idle pooled connections; both pinging variants get it only through
     * withKeepAlivePing.
     */
    private const val KEEP_ALIVE_PING_SECONDS: Long = 25

    /**
     * Root client: the other three variants are built from it with newBuilder(), so the
     * interceptors, DNS, timeouts and connection pool set here apply to all of them. callTimeout
     * caps the whole call at 30 s, so connect 15 s plus read 30 s can never add up past it. With
     * retryOnConnectionFailure(false), a failed connection reaches the caller instead of being
     * retried.
     */
    private val singleton: ContextSingleton<OkHttpClient> =
        ContextSingleton { context ->
            OkHttpClient.Builder()
                .addInterceptor(UserAgentInterceptor(UserAgentProvider.instance(context)))
                .addInterceptor(createLoggingInterceptor())
                .addNetworkInterceptor(ConnectionStateInterceptor())
                .eventListenerFactory(
                    ConnectionStateEventListener.factory(OkHttpMetricsEventListener.factory()),
                )
                .dns(CloudXResilientDns.forContext(context))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
        }

    // Same stack, but pings idle pooled connections every 25 s so they stay
    // alive between calls.
    private val pingingSingleton: ContextSingleton<OkHttpClient> =
        ContextSingleton { context ->
            instance(context).newBuilder()
                .withKeepAlivePing()
                .build()
        }

    // Gzip is attached as a network interceptor on top of the standard stack.
    private val gzipSingleton: ContextSingleton<OkHttpClient> =
        ContextSingleton { context ->
            instance(context).newBuilder()
                .addNetworkInterceptor(GzipRequestInterceptor())
                .build()
        }

    // Pinging variant of the gzip transport: derived from [gzipSingleton] with the keep-alive
    // ping added, sharing its connection pool, DNS, logging and state interceptors.
    private val pingingGzipSingleton: ContextSingleton<OkHttpClient> =
        ContextSingleton { context ->
            gzipInstance(context).newBuilder()
                .withKeepAlivePing()
                .build()
        }

    /**
     * The base OkHttp client for SDK networking.
     *
     * Carries the [UserAgentInterceptor], the logging interceptor,
     * [ConnectionStateInterceptor], telemetry event listener factory, default timeouts, and
     * explicit resilient DNS.
     */
    fun instance(context: Context): OkHttpClient = singleton.get(context)

    /** Adds the keep-alive ping interval to this builder. */
    internal fun OkHttpClient.Builder.withKeepAlivePing(): OkHttpClient.Builder =
        pingInterval(KEEP_ALIVE_PING_SECONDS, TimeUnit.SECONDS)

    /**
     * Pinging variant of [instance]: pings idle pooled connections every 25 s so
     * the cached connection stays alive between calls. Used for the unified host
     * ([clientFor]).
     */
    fun pingingInstance(context: Context): OkHttpClient = pingingSingleton.get(context)

    /**
     * Returns a gzip-capable sibling of [instance] (sharing its connection pool,
     * DNS, logging, timeouts, and state interceptor).
     */
    fun gzipInstance(context: Context): OkHttpClient = gzipSingleton.get(context)

    /**
     * Pinging variant of [gzipInstance]: keep-alive ping plus gzip request-body compression.
     * Used for the unified host ([gzipClientFor]).
     */
    fun pingingGzipInstance(context: Context): OkHttpClient = pingingGzipSingleton.get(context)

    /**
     * The unified SDK host, read per call from `CXDebugConfig.initServer`.
     */
    private fun unifiedHost(): String? = CXDebugConfig.initServer.url.toHttpHostOrNull()

    /**
     * The unified-host predicate: whether [url]'s host matches the unified host, ignoring case.
     * `false` on an unparseable url rather than throwing.
     */
    internal fun isUnifiedHost(url: String): Boolean {
        // An unparseable url never counts as the unified host, so it goes to the plain client.
        val host = url.toHttpHostOrNull() ?: return false
        // If initServer's url has no parseable host, unifiedHost() is null and this is false for
        // every url.
        return host.equals(unifiedHost(), ignoreCase = true)
    }

    /**
     * Picks the client for [url]: the pinging transport [pingingInstance] for the unified host,
     * the plain [instance] otherwise.
     */
    fun clientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingInstance(context) else instance(context)

    /**
     * Picks the gzip-capable client for [url]: the pinging gzip transport
     * [pingingGzipInstance] for the unified host, the plain [gzipInstance] otherwise.
     */
    fun gzipClientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingGzipInstance(context) else gzipInstance(context)

    // Hosts already warmed in this process, so the warm-up runs at most once per host.
    private val prewarmedHosts: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** Test-only: whether [url]'s host has already been prewarmed in this process. */
    internal fun isHostPrewarmed(url: String): Boolean = prewarmedHosts.contains(url.toHttpHostOrNull())

    /** Test-only: clear the once-per-process prewarm guard so a test starts from a clean slate. */
    internal fun resetPrewarmedHostsForTest() {
        prewarmedHosts.clear()
    }

    /**
     * Sends a HEAD request to [url] so the connection is established (and pooled) before the
     * real request. The client is picked via [clientFor]. Runs at most once per host per process
     * ([isHostPrewarmed]) on a background daemon thread, never the caller's thread. A failed
     * warm-up is logged and swallowed.
     *
     * The HEAD is issued under [CloudXResilientDns.withRescueSuppressed].
     */
    fun prewarm(context: Context, url: String) {
        // A url with no parseable host is dropped and not recorded.
        val host = url.toHttpHostOrNull() ?: return
        // add is atomic on the concurrent set, so two racing calls for one host start a single
        // warm-up. The host stays marked even if the warm-up fails, so it is not retried in this
        // process.
        if (!prewarmedHosts.add(host)) return // already warmed this process
        // The thread captures only the application context, so a short-lived caller context is not
        // retained.
        val appContext = context.applicationContext
        // Resolve the client inside the worker so building it stays off the caller's thread.
        Thread({
            val client = try {
                clientFor(appContext, url)
            } catch (e: Exception) {
                // If building the client throws, the warm-up ends here and the host remains marked
                // as warmed.
                CXLogger.w("CloudXHttpClient", "prewarm client construction failed", e)
                return@Thread
            }
            CloudXResilientDns.withRescueSuppressed { prewarmConnection(client, url) }
        }, "CloudXPrewarm").apply { isDaemon = true }.start()
    }

    /** Warms the unified (init) host with [prewarm]. */
    fun prewarmUnifiedHost(context: Context) {
        // clientFor compares this url's host with the same initServer url, so this warm-up goes
        // through a pinging client unless initServer changes in between.
        prewarm(context, CXDebugConfig.initServer.url)
    }

    /**
     * The blocking pooled-connection warm-up: a HEAD to [url] on [client]. Separated from the
     * once-per-host/threading dispatch in [prewarm]. Any exception is logged at debug
     * and swallowed.
     */
    internal fun prewarmConnection(client: OkHttpClient, url: String) {
        val request = Request.Builder().url(url).head().markInternal().build()
        try {
            // use closes the response at once, and the body is never read, so the opened
            // connection goes back to the pool for the real request.
            client.newCall(request).execute().use { /* warm-up: just opening the pooled connection */ }
        } catch (e: Exception) {
            CXLogger.d("CloudXHttpClient", "prewarm request did not complete: ${e.message}")
        }
    }
}
