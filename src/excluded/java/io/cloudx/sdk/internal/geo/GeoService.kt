/*
 * Fetches geo headers through geoApi and turns them into a GeoInfo. On success, headerMapping
 * renames the known headers to SDK parameter names, and the forwarded-for header is normalized and
 * hashed into a user IP hash. The unmapped raw headers are kept alongside the result.
 */
package io.cloudx.sdk.internal.geo

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.normalizeAndHash

internal class GeoService(
    private val headerMapping: Map<String, String>,
    private val geoApi: GeoApi
) {
    private val logger: CloudXLogger = CXLogger.forComponent("GeoService")

    /**
     * A failed fetch returns GeoInfo.EMPTY instead of propagating the failure.
     */
    suspend fun fetchAndProcessGeo(): GeoInfo = when (val result = geoApi.fetchGeoHeaders()) {
        is CXResult.Success -> processGeoHeaders(result.value)
        is CXResult.Failure -> GeoInfo.EMPTY
    }

    private fun processGeoHeaders(rawHeaders: Map<String, String>): GeoInfo {
        val mappedHeaders = mapGeoHeaders(rawHeaders)
        val hashedIp = extractAndHashGeoIp(rawHeaders)

        logger.i("Mapped ${mappedHeaders.size} geo headers: $mappedHeaders")
        logger.i("Geo IP hash: ${hashedIp ?: "(none)"}")

        return GeoInfo(
            geoHeaders = mappedHeaders,
            rawHeaders = rawHeaders,
            hashedUserIP = hashedIp
        )
    }

    // Renames each known API header to its SDK parameter name, skipping headers that are absent.
    private fun mapGeoHeaders(rawHeaders: Map<String, String>): Map<String, String> =
        headerMapping.mapNotNull { (apiHeader, sdkParam) ->
            rawHeaders[apiHeader]?.let { value ->
                sdkParam to value
            }
        }.toMap()

    /**
     * Gives null when that header is missing, so hashedUserIP is null and the log shows "(none)".
     */
    private fun extractAndHashGeoIp(rawHeaders: Map<String, String>): String? =
        rawHeaders["x-amzn-remapped-x-forwarded-for"]?.normalizeAndHash()
}
