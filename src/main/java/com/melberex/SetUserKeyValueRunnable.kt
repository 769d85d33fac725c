/*
 * Runnable that passes one user-level key and its string value to CloudX.setUserKeyValue when run.
 */
package com.melberex

import io.cloudx.sdk.CloudX

/**
 * Runnable for setting user-level key-value
 */
internal class SetUserKeyValueRunnable(
    private val key: String,
    private val value: String
) : Runnable {

    override fun run() {
        CloudX.setUserKeyValue(key, value)
    }
}
