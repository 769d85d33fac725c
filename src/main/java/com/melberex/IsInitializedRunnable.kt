package com.melberex

import com.facebook.react.bridge.Promise

import io.cloudx.sdk.CloudX

/**
 * Runnable for checking if SDK is initialized
 */
internal class IsInitializedRunnable(private val promise: Promise) : Runnable {

    override fun run() {
        // Resolves with the SDK's state at the moment this runs.
        promise.resolve(CloudX.isInitialized())
    }
}
