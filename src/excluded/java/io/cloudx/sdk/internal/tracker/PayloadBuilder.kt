package io.cloudx.sdk.internal.tracker

import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidRequestProvider
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.util.escapeSemicolons

/**
 * Builds payloads for different event types.
 *
 * The base payload is generated from [BidRequestProvider.createBidRequest] using the static
 * substitution mechanism. The returned payload contains the placeholder token
 * [PLACEHOLDER_EVENT_ID] instead of a concrete event ID.
 *
 * Each event type (sdk_init, error, crash, metric) uses this base payload with the placeholder
 * replaced by the actual event ID. No hardcoded replacements are performed for other fields.
 */
internal class PayloadBuilder
/**
 * One header string is built once in create and reused for every event. Header fields therefore
 * keep their values from creation time, and only the event ID changes per call.
 */
private constructor(
        /** Static base payload with event_id placeholder */
        private val basePayload: String
) {

    /**
     * Build sdk_init payload.
     *
     * Format: [header placeholders replaced with eventId]
     *
     * @param eventId The event ID for this sdk_init
     * @return Complete payload string
     */
    fun buildSdkInitPayload(eventId: String): String {
        // Replace placeholder with the actual event ID
        return basePayload.replace(PLACEHOLDER_EVENT_ID, eventId)
    }

    /**
     * Build error payload.
     *
     * Format: [header placeholders replaced with eventId] + ";" + [errorMessage] + ";" +
     * [errorDetails]
     *
     * @param eventId The event ID for this error event
     * @param errorMessage The error message
     * @param errorDetails The error details or stack trace
     * @return Complete payload string
     */
    fun buildErrorPayload(eventId: String, errorMessage: String, errorDetails: String): String {
        return buildString {
            // replace is literal and substitutes every "{eventId}" occurrence; for example,
            // eventId "e1" turns "{eventId}" into "e1". A header without the token is returned
            // unchanged.
            append(basePayload.replace(PLACEHOLDER_EVENT_ID, eventId))
            append(";")
            // ';' separates the header, message and details, so both free-text parts go through
            // escapeSemicolons. The header is appended as built.
            append(escapeSemicolons(errorMessage))
            append(";")
            append(escapeSemicolons(errorDetails))
        }
    }

    /**
     * Build crash payload.
     *
     * Format: [header placeholders replaced with eventId] + ";" + [crashMessage] + ";" +
     * [crashDetails]
     *
     * @param eventId The event ID for this crash event
     * @param errorMessage The crash message
     * @param errorDetails The crash details or stack trace
     * @return Complete payload string
     */
    fun buildCrashPayload(eventId: String, errorMessage: String, errorDetails: String): String {
        // Crash payloads have exactly the error layout. Only the event ID passed in tells the two
        // apart.
        return buildErrorPayload(eventId, errorMessage, errorDetails)
    }

    /**
     * Build metric payload.
     *
     * Format: [header placeholders replaced with eventId] + ";" + [metricName] + ";" + [metricData]
     *
     * @param eventId The event ID for this metric event
     * @param metricName The metric name
     * @param metricData The metric data
     * @return Complete payload string
     */
    fun buildMetricPayload(eventId: String, metricName: String, metricData: String): String {
        return buildString {
            // Metrics use the same three-part layout as errors: header, ';', escaped name, ';',
            // escaped data.
            append(basePayload.replace(PLACEHOLDER_EVENT_ID, eventId))
            append(";")
            append(escapeSemicolons(metricName))
            append(";")
            append(escapeSemicolons(metricData))
        }
    }

    companion object {
        /** Placeholder replaced with a concrete event identifier when a payload is built. */
        private const val PLACEHOLDER_EVENT_ID = "{eventId}"

        /**
         * Creates a payload builder instance.
         *
         * The base header is produced by the same bid request provider used for ad-related events.
         * The bid request JSON is fed into [TrackingFieldResolver], which then builds the payload
         * string with the event ID placeholder.
         *
         * @param context Android application context
         * @param accountId Publisher account ID
         * @param appId Application ID
         * @param appKey Application key
         * @param sessionId Session identifier
         * @param sessionMetricsTracker Session metrics tracker
         * @param trackingFieldResolver Resolver for bid request data
         * @param geoInfo Geographic information provider
         * @param privacyService Privacy service for consent information
         * @param pluginVersion Optional plugin version string
         * @return The payload builder
         */
        suspend fun create(
                context: Context,
                accountId: String,
                appId: String,
                appKey: String,
                sessionId: String,
                sessionMetricsTracker: SessionMetricsTracker,
                trackingFieldResolver: TrackingFieldResolver,
                geoInfo: GeoInfo,
                privacyService: PrivacyService,
                pluginVersion: String? = null,
        ): PayloadBuilder {
            // Build params for the bid request generator using our known context.
            val params =
                    BidRequestProvider.Params(
                            "",
                            AdType.Banner.Standard,
                            accountId,
                            appKey,
                            appId,
                    )

            // Create the bid request provider (ad-specific data is left empty; we only need the
            // header's generic fields here).
            val bidRequestProvider =
                    BidRequestProvider(
                            context,
                            sessionMetricsTracker,
                            emptyMap(),
                            geoInfo,
                            privacyService,
                            sessionId,
                            pluginVersion = pluginVersion,
                    )

            // Generate the bid request JSON via the provider.
            val bidRequestJson = bidRequestProvider.createBidRequest(params, PLACEHOLDER_EVENT_ID)

            // Feed the JSON into the provided tracking field resolver.
            trackingFieldResolver.setRequestData(PLACEHOLDER_EVENT_ID, bidRequestJson)

            // Build the static payload with the placeholder event ID.
            val basePayload = trackingFieldResolver.buildPayload(PLACEHOLDER_EVENT_ID)

            // The header comes from a bid request built with an empty string and a banner ad type
            // only to satisfy Params. setRequestData and buildPayload use the same placeholder
            // key, so the resolver builds from that request, and the placeholder passed as the ID
            // is what each build method later replaces.
            return PayloadBuilder(basePayload)
        }
    }
}
