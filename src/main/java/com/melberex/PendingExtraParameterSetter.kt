package com.melberex

import java.util.concurrent.ConcurrentHashMap

/**
 * Extra parameter setter that stores or removes pending parameters
 */
internal class PendingExtraParameterSetter(
    private val pending: ConcurrentHashMap<String, Any>
) : (String, Any?) -> Unit {

    override fun invoke(key: String, value: Any?) {
        // ConcurrentHashMap rejects null values, so a null removes the key instead of storing it.
        if (value == null) {
            pending.remove(key)
        } else {
            pending[key] = value
        }
    }
}
