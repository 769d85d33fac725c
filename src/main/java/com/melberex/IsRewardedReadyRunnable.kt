package com.melberex

import com.facebook.react.bridge.Promise

/**
 * Runnable for checking if Rewarded ad is ready
 */
internal class IsRewardedReadyRunnable(
    private val promise: Promise,
    private val impl: CloudXModuleImpl,
    private val adUnitId: String
) : Runnable {

    override fun run() {
        // Resolves with isAdReady() of the module's rewarded ad for adUnitId.
        val ad = impl.retrieveRewarded(adUnitId)
        promise.resolve(ad.isAdReady())
    }
}
