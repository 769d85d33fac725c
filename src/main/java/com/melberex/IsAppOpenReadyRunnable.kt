package com.melberex

import com.facebook.react.bridge.Promise

/**
 * Runnable for checking if App Open ad is ready
 */
internal class IsAppOpenReadyRunnable(
    private val promise: Promise,
    private val impl: CloudXModuleImpl,
    private val adUnitId: String
) : Runnable {

    override fun run() {
        // Resolves true or false from the App Open ad the module holds for adUnitId.
        val ad = impl.retrieveAppOpen(adUnitId)
        promise.resolve(ad.isAdReady())
    }
}
