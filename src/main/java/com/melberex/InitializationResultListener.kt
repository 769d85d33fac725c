/*
 * Turns the two SDK initialization callbacks into the outcome of one React Native promise. On
 * success it first starts the module's orientation handling and then resolves with a map holding
 * success and message. On failure it logs the error and rejects instead.
 */
package com.melberex

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXSdkConfiguration

/**
 * Listener for SDK initialization result
 */
internal class InitializationResultListener(
    private val impl: CloudXModuleImpl,
    private val promise: Promise
) : CloudXInitializationListener {

    override fun onInitialized(configuration: CloudXSdkConfiguration) {
        impl.setupOrientationListener()

        val result = Arguments.createMap()
        result.putBoolean("success", true)
        result.putString("message", "SDK initialized successfully")
        promise.resolve(result)
    }

    override fun onInitializationFailed(cloudXError: CloudXError) {
        Log.e("CloudX", "CloudX SDK initialization failed: ${cloudXError.message}")
        // The name of the error code enum becomes the rejection code string, and no throwable is
        // attached.
        promise.reject(cloudXError.code.name, cloudXError.message, null)
    }
}
