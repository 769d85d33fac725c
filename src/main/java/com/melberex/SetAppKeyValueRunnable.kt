/*
 * Runnable that passes one app-level key and its string value to CloudX.setAppKeyValue when run.
 */
package com.melberex

import io.cloudx.sdk.CloudX

/**
 * Runnable for setting app-level key-value
 */
internal class SetAppKeyValueRunnable(
    private val key: String,
    private val value: String
) : Runnable {

    override fun run() {
        CloudX.setAppKeyValue(key, value)
    }
}
