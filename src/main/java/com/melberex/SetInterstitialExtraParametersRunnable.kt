/*
 * Hands a map supplied from JavaScript to CloudXExtraParameters.forEach, with a setter that
 * forwards key/value pairs to the interstitial ad for the given ad unit.
 */
package com.melberex

import com.facebook.react.bridge.ReadableMap

/**
 * Runnable for setting Interstitial extra parameters
 */
internal class SetInterstitialExtraParametersRunnable(
    private val extraParameters: ReadableMap,
    private val impl: CloudXModuleImpl,
    private val adUnitId: String
) : Runnable {

    override fun run() {
        CloudXExtraParameters.forEach(extraParameters, InterstitialExtraParameterSetter(impl, adUnitId))
    }
}
