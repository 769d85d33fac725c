/*
 * Hands a map supplied from JavaScript to CloudXExtraParameters.forEach, with a setter that
 * forwards key/value pairs to the rewarded ad for the given ad unit.
 */
package com.melberex

import com.facebook.react.bridge.ReadableMap

/**
 * Runnable for setting Rewarded extra parameters
 */
internal class SetRewardedExtraParametersRunnable(
    private val extraParameters: ReadableMap,
    private val impl: CloudXModuleImpl,
    private val adUnitId: String
) : Runnable {

    override fun run() {
        CloudXExtraParameters.forEach(extraParameters, RewardedExtraParameterSetter(impl, adUnitId))
    }
}
