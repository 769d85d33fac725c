package com.melberex

import io.cloudx.sdk.CloudX

/**
 * Runnable for clearing all key-value pairs
 */
internal class ClearAllKeyValuesRunnable : Runnable {

    /**
     * Fire-and-forget: no promise, so callers get no confirmation of the clear.
     */
    override fun run() {
        CloudX.clearAllKeyValues()
    }
}
