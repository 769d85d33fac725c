/*
 * Settles a React Native promise from an arbitration callback by resolving it with the result,
 * which the module converts to a writable map.
 */
package com.melberex

import com.facebook.react.bridge.Promise

import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterResult

/**
 * Listener for arbitration results
 */
internal class ArbiterResultListener(
    private val promise: Promise,
    private val impl: CloudXModuleImpl
) : CloudXArbiterListener {

    override fun onCompleted(result: CloudXArbiterResult) {
        promise.resolve(impl.toWritableMap(result))
    }
}
