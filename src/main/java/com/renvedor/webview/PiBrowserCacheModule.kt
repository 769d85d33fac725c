/*
 * Exposes a React Native module named "PiBrowserCache" that lets JavaScript configure, clear and
 * inspect WebViewHttpDiskCache. configure turns the JS map into host/byte-size pairs and string
 * lists, then hands them over on the calling thread. The clear and stats methods first initialise
 * the cache with the application context. They then run their work on one background thread and
 * settle the JS promise with the result. The executor lives in the companion object, so these jobs
 * run one at a time, in order, across all module instances.
 */
package com.renvedor.webview

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PiBrowserCacheModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun configure(config: ReadableMap?) {
        // A null config is ignored.
        if (config == null) return
        try {
            // Absent or non-array keys give null rather than an empty list. Any exception from
            // parsing or configuring is logged and swallowed, so JavaScript gets no error.
            val hosts = parseHosts(config.arrayOrNull("hosts"))
            val excludedHosts = parseStringList(config.arrayOrNull("excludedHosts"))
            val revalidatePaths = parseStringList(config.arrayOrNull("revalidatePaths"))
            // The cache is initialised only when at least one host is given. An empty or absent
            // host list configures the cache without initialising it.
            if (!hosts.isNullOrEmpty()) ensureNativeContext()
            WebViewHttpDiskCache.configure(hosts, excludedHosts, revalidatePaths)
        } catch (e: Exception) {
            Log.w("PiCache", "configure | ignored invalid config: ${e.message}")
        }
    }

    @ReactMethod
    fun clearCache(host: String?, promise: Promise) {
        // A null or blank host is rejected before the cache is touched, and the promise fails at
        // once.
        if (host.isNullOrBlank()) {
            promise.reject("pi_cache_error", "clearCache requires a non-empty host; use clearAllCaches() to clear everything")
            return
        }
        ensureNativeContext()
        runOnBackground(promise) {
            WebViewHttpDiskCache.clearHost(host)
        }
    }

    @ReactMethod
    fun clearAllCaches(promise: Promise) {
        ensureNativeContext()
        runOnBackground(promise) {
            WebViewHttpDiskCache.clearAll()
        }
    }

    @ReactMethod
    fun getCacheStats(promise: Promise) {
        ensureNativeContext()
        runOnBackground(promise) {
            val stats = WebViewHttpDiskCache.stats()
            val hosts = Arguments.createArray()
            // Summed over all hosts. For example, hosts of 1048576 and 524288 bytes give
            // totalBytes 1572864 and totalMb 1.5.
            var totalBytes = 0L
            stats.forEach { item ->
                totalBytes += item.sizeBytes
                hosts.pushMap(
                    Arguments.createMap().apply {
                        putString("host", item.host)
                        putDouble("bytes", item.sizeBytes.toDouble())
                        putDouble("mb", item.sizeBytes.toMb())
                        putDouble("maxBytes", item.maxSizeBytes.toDouble())
                        putDouble("maxMb", item.maxSizeBytes.toMb())
                        putBoolean("active", item.active)
                    }
                )
            }
            // This map is the block's result, so runOnBackground resolves the promise with it.
            Arguments.createMap().apply {
                putDouble("totalBytes", totalBytes.toDouble())
                putDouble("totalMb", totalBytes.toMb())
                putArray("hosts", hosts)
            }
        }
    }

    private fun ensureNativeContext() {
        WebViewHttpDiskCache.init(reactApplicationContext.applicationContext)
    }

    /**
     * Converts bytes to MiB rounded to two decimals. For example, 1000000 bytes gives 0.95367,
     * then 95.367, rounds to 95, and returns 0.95.
     */
    private fun Long.toMb(): Double = Math.round((this / (1024.0 * 1024.0)) * 100).toDouble() / 100.0

    private fun runOnBackground(promise: Promise, block: () -> Any?) {
        executor.execute {
            try {
                // Any exception thrown by the block rejects the promise with code pi_cache_error.
                val result = block()
                // Blocks without a meaningful result resolve to true
                promise.resolve(if (result == null || result is Unit) true else result)
            } catch (e: Exception) {
                promise.reject("pi_cache_error", e)
            }
        }
    }

    companion object {
        const val NAME = "PiBrowserCache"
        /**
         * One thread shared by every instance, so clear and stats jobs never overlap.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        private fun ReadableMap.arrayOrNull(key: String): ReadableArray? {
            // Wrong-typed values are treated as absent instead of throwing.
            return if (hasKey(key) && getType(key) == ReadableType.Array) getArray(key) else null
        }

        private fun parseHosts(array: ReadableArray?): List<Pair<String, Long>>? {
            if (array == null) return null
            val result = mutableListOf<Pair<String, Long>>()
            for (i in 0 until array.size()) {
                // Items that are not maps, or lack a string host, are skipped. A missing or
                // non-numeric cacheSizeMb becomes 0 bytes.
                val item = if (array.getType(i) == ReadableType.Map) array.getMap(i) else null
                val host = if (item != null && item.hasKey("host") && item.getType("host") == ReadableType.String) {
                    item.getString("host")
                } else null
                val entry = if (item != null && host != null) {
                    val mb = if (item.hasKey("cacheSizeMb") && item.getType("cacheSizeMb") == ReadableType.Number) {
                        item.getDouble("cacheSizeMb")
                    } else 0.0
                    // For example, 2.5 MB becomes 2621440 bytes; toLong drops any fractional byte.
                    host to (mb * 1024 * 1024).toLong()
                } else null
                if (entry != null) result.add(entry)
            }
            return result
        }

        private fun parseStringList(array: ReadableArray?): List<String>? {
            if (array == null) return null
            val result = mutableListOf<String>()
            for (i in 0 until array.size()) {
                // Non-string entries are dropped without error.
                val value = if (array.getType(i) == ReadableType.String) array.getString(i) else null
                if (value != null) result.add(value)
            }
            return result
        }
    }
}
