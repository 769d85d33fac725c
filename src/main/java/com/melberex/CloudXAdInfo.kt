/*
 * Builds React Native WritableMap payloads from CloudX ads and errors. getAdInfo is the base
 * shape, and getAdDisplayFailedInfo adds code and message to it. The load-failure and no-activity
 * payloads carry only the ad unit id and the error fields.
 */
package com.melberex

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

fun getAdInfo(ad: CloudXAd): WritableMap = Arguments.createMap().apply {
    putString("adUnitId", ad.adUnitId)
    putString("adFormat", ad.adFormat.name)
    putString("networkName", ad.networkName)
    // A null network placement or placement becomes an empty string, so JS always receives a
    // string for these keys.
    putString("networkPlacement", ad.networkPlacement ?: "")
    putString("placement", ad.placement ?: "")
    putDouble("revenue", ad.revenue)
    // adValues goes out as a nested map with one string entry per ad value.
    putMap("adValues", ad.adValues.toWritableMap())
}

fun Map<String, String>.toWritableMap(): WritableMap = Arguments.createMap().apply {
    forEach { (k, v) -> putString(k, v) }
}

fun getAdLoadFailedInfo(adUnitId: String, error: CloudXError): WritableMap = Arguments.createMap().apply {
    putString("adUnitId", adUnitId)
    putInt("code", error.code.code)
    putString("message", error.message)
}

fun getAdDisplayFailedInfo(ad: CloudXAd, error: CloudXError): WritableMap = getAdInfo(ad).apply {
    putInt("code", error.code.code)
    putString("message", error.message)
}

fun getNoActivityDisplayFailedInfo(adUnitId: String): WritableMap = Arguments.createMap().apply {
    putString("adUnitId", adUnitId)
    // The code is fixed at -1 because there is no CloudXError to read a code from.
    putInt("code", -1)
    putString("message", "No activity available to show the ad from")
}
