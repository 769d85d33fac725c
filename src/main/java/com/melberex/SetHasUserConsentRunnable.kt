package com.melberex

import io.cloudx.sdk.CloudX

/**
 * Runnable for setting user consent flag
 */
internal class SetHasUserConsentRunnable(private val hasUserConsent: Boolean?) : Runnable {

    override fun run() {
        // Null reaches the SDK unchanged; it is not treated as false here.
        CloudX.setHasUserConsent(hasUserConsent)
    }
}
