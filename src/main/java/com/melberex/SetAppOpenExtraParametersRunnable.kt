/*
 * Hands a map supplied from JavaScript to CloudXExtraParameters.forEach, with a setter that
 * forwards key/value pairs to the app open ad for the given ad unit.
 */
package com.melberex

import com.facebook.react.bridge.ReadableMap

/**
 * Runnable for setting App Open extra parameters
 */
internal class SetAppOpenExtraParametersRunnable(
    private val extraParameters: ReadableMap,
    private val impl: CloudXModuleImpl,
    private val adUnitId: String
) : Runnable {

    override fun run() {
        CloudXExtraParameters.forEach(extraParameters, AppOpenExtraParameterSetter(impl, adUnitId))
    }
}
