/*
 * Resolves a hostname with one blocking GET to the JSON resolver, passing the name and type A, and
 * parses the body with ipv4AddressesFromDnsJson; I/O and HTTP failures leave as
 * UnknownHostException.
 */
package io.cloudx.sdk.internal.httpclient

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [Dns] that resolves IPv4 `A` records through a DNS-over-HTTPS JSON API
 * ([resolverUrl]) over HTTPS GET with `Accept: application/dns-json`.
 */
internal class JsonDnsLookup(
    private val client: OkHttpClient,
    private val resolverUrl: HttpUrl,
) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            val url = resolverUrl.newBuilder()
                .addQueryParameter("name", hostname)
                .addQueryParameter("type", "A")
                .build()
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/dns-json")
                .get()
                .build()

            // The use block closes the response, and a non-2xx status such as 503 becomes "lookup
            // HTTP 503".
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw UnknownHostException("lookup HTTP ${response.code}")
                ipv4AddressesFromDnsJson(response.body?.string().orEmpty())
            }
        } catch (e: UnknownHostException) {
            // UnknownHostException is itself an IOException, so it is rethrown here before the
            // next clause could rewrap it.
            throw e
        } catch (e: IOException) {
            // initCause returns Throwable, hence the cast.
            throw UnknownHostException(e.message).initCause(e) as UnknownHostException
        }
    }
}
