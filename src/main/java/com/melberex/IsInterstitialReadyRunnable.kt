package com.melberex

import com.facebook.react.bridge.Promise

/**
 * Runnable for checking if Interstitial ad is ready
 */
internal class IsInterstitialReadyRunnable(
    private val promise: Promise,
    private val impl: CloudXModuleImpl,
    private val adUnitId: String
) : Runnable {

    override fun run() {
        // Readiness is read when this runs, not when it was queued.
        val ad = impl.retrieveInterstitial(adUnitId)
        promise.resolve(ad.isAdReady())
    }
}
