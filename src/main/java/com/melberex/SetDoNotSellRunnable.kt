package com.melberex

import io.cloudx.sdk.CloudX

/**
 * Runnable for setting do not sell flag
 */
internal class SetDoNotSellRunnable(private val isDoNotSell: Boolean?) : Runnable {

    override fun run() {
        // Nullable: null is passed through unchanged rather than coerced to false.
        CloudX.setDoNotSell(isDoNotSell)
    }
}
