@file:JvmName("CloudXInitHostLookupKt")

package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress
import java.net.UnknownHostException

import org.json.JSONArray
import org.json.JSONObject

/**
 * How long a pinned init-host resolution is reused before re-querying.
 */
internal const val INIT_HOST_LOOKUP_CACHE_TTL_MS: Long = 60_000L

/** Connect, read and total timeout of the pinned lookup's bootstrap client. */
internal const val INIT_HOST_LOOKUP_TIMEOUT_MS: Long = 2_000L

/**
 * Extracts the IPv4 addresses from an `application/dns-json` answer.
 *
 * Only `A` records (type 1) carrying a well-formed dotted-quad that is not a sinkhole address
 * are kept; other records are skipped. A body that doesn't parse as JSON, or a non-zero
 * `Status`, yields an empty list.
 */
@Throws(UnknownHostException::class)
internal fun ipv4AddressesFromDnsJson(body: String): List<InetAddress> {
    // Malformed JSON gives an empty list instead of an exception.
    val json = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
    // Status 0 = NOERROR; any other status yields no addresses.
    if (json.optInt("Status", 0) != 0) return emptyList()
    // A NOERROR answer with no Answer array yields no addresses.
    val answers: JSONArray = json.optJSONArray("Answer") ?: return emptyList()
    val result = mutableListOf<InetAddress>()
    for (index in 0 until answers.length()) {
        // Entries that are not objects are skipped.
        val answer = answers.optJSONObject(index) ?: continue
        // A record type only; `data` for a CNAME (type 5) is a name, not the terminal address.
        if (answer.optInt("type") != 1) continue
        // A missing or non-literal data field is rejected by the strict parse.
        ipv4LiteralOrNull(answer.optString("data"))
            ?.takeIf { !isDnsSinkhole(it) }
            ?.let(result::add)
    }
    return result
}

/**
 * Parses a dotted-quad IPv4 literal strictly: exactly four decimal octets, 0-255, no
 * leading zeros on multi-digit octets. Returns null for anything else.
 */
@Throws(UnknownHostException::class)
internal fun ipv4LiteralOrNull(value: String): InetAddress? {
    val octets = value.split('.')
    // split keeps empty pieces, so "1.2.3.4." splits into five parts and fails here.
    if (octets.size != 4) return null
    val bytes = ByteArray(4)
    for (index in bytes.indices) {
        val part = octets[index]
        // Non-numeric octets fail here, including the empty piece in "1..2.3".
        val octet = part.toIntOrNull() ?: return null
        if (octet !in 0..255) return null
        // Rejects multi-digit octets like "010", while "0" on its own is still allowed.
        if (part.length > 1 && part.startsWith("0")) return null
        // toByte wraps values above 127, for example 200 becomes -56. getByAddress reads the raw
        // bits, so the address is unchanged.
        bytes[index] = octet.toByte()
    }
    // getByAddress with a 4-byte array does no DNS lookup.
    return InetAddress.getByAddress(bytes)
}
