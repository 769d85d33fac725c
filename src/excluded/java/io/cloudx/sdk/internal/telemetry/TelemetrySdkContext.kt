/*
 * Collects the app, SDK and device fields that telemetry reports, and turns them into JSON. The
 * companion's create fills the fields from AppInfo, DeviceInfo, GeoInfo and the given advertising
 * ID and versions. toJson writes every required field as given, but leaves out the two optional
 * fields when they are null or blank.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.deviceinfo.DeviceInfo
import io.cloudx.sdk.internal.geo.GeoInfo
import org.json.JSONObject

internal data class TelemetrySdkContext(
        /** App package name */
        val appBundle: String,
        /** SDK version string */
        val sdkVersion: String,
        /** Plugin version (optional; null/blank is omitted) */
        val pluginVersion: String?,
        /** Device OS ("Android") */
        val deviceOS: String,
        /** Device country (may be null/blank; omitted when empty) */
        val deviceCountry: String?,
        /** Device manufacturer and model */
        val deviceName: String,
        /** "tablet" or "phone" */
        val deviceType: String,
        /** OS version */
        val osVersion: String,
        /** Advertising ID (IFA) */
        val deviceIFA: String
) {
        /**
         * Serializes the context to JSON.
         *
         * Optional fields that are null or blank are omitted.
         */
        fun toJson(): JSONObject =
                with(JSONObject()) {
                        put("appBundle", appBundle)
                        put("sdkVersion", sdkVersion)

                        // A null or whitespace-only value such as "  " fails takeIf, so the key is
                        // left out entirely rather than written as an empty string.
                        pluginVersion
                                ?.takeIf { it.isNotBlank() }
                                ?.let { put("pluginVersion", it) }

                        put("deviceOS", deviceOS)

                        deviceCountry
                                ?.takeIf { it.isNotBlank() }
                                ?.let { put("deviceCountry", it) }

                        put("deviceName", deviceName)
                        put("deviceType", deviceType)
                        put("osVersion", osVersion)
                        put("deviceIFA", deviceIFA)

                        // with returns its block's last expression, so this line makes toJson
                        // return the JSONObject; otherwise the result would come from the
                        // preceding let, which is null when deviceCountry is omitted.
                        this
                }

        companion object {
                /**
                 * deviceName joins manufacturer and model with a single space, so "Google" and
                 * "Pixel 7" give "Google Pixel 7". deviceOS is always "Android". A blank country
                 * is passed through unchanged and is only dropped later by toJson.
                 */
                fun create(
                        appInfo: AppInfo,
                        deviceInfo: DeviceInfo,
                        geoInfo: GeoInfo,
                        advertisingId: String,
                        sdkVersion: String,
                        pluginVersion: String?,
                ): TelemetrySdkContext =
                        TelemetrySdkContext(
                                appBundle = appInfo.packageName,
                                sdkVersion = sdkVersion,
                                pluginVersion = pluginVersion,
                                deviceOS = "Android",
                                deviceCountry = geoInfo.country,
                                deviceName = "${deviceInfo.manufacturer} ${deviceInfo.model}",
                                deviceType = if (deviceInfo.isTablet) "tablet" else "phone",
                                osVersion = deviceInfo.osVersion,
                                deviceIFA = advertisingId,
                        )
        }
}
