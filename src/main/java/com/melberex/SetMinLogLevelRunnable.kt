/*
 * Converts a log level name into a CloudXLogLevel and applies it as the SDK's minimum log level.
 */
package com.melberex

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXLogLevel

/**
 * Runnable for setting minimum log level
 */
internal class SetMinLogLevelRunnable(private val level: String) : Runnable {

    override fun run() {
        // Matching ignores case, so "WARN" and "warn" both map to WARN. Any unrecognised name,
        // such as "trace", falls back to INFO rather than failing.
        val logLevel = when (level.lowercase()) {
            "none" -> CloudXLogLevel.NONE
            "error" -> CloudXLogLevel.ERROR
            "warn" -> CloudXLogLevel.WARN
            "info" -> CloudXLogLevel.INFO
            "debug" -> CloudXLogLevel.DEBUG
            "verbose" -> CloudXLogLevel.VERBOSE
            else -> CloudXLogLevel.INFO
        }
        CloudX.setMinLogLevel(logLevel)
    }
}
