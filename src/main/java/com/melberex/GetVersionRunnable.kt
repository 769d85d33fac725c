/*
 * Resolves the given promise with the value of CloudX.getVersion() whenever the runnable is
 * executed.
 */
package com.melberex

import com.facebook.react.bridge.Promise

import io.cloudx.sdk.CloudX

/**
 * Runnable for getting SDK version
 */
internal class GetVersionRunnable(private val promise: Promise) : Runnable {

    override fun run() {
        promise.resolve(CloudX.getVersion())
    }
}
