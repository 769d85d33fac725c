/*
 * Builds an initialization configuration from the app key and plugin version, then starts SDK
 * initialization with the module's React application context.
 */
package com.melberex

import com.facebook.react.bridge.Promise

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXInitializationConfiguration

/**
 * Runnable for initializing SDK
 */
internal class InitializeRunnable(
    private val appKey: String,
    private val pluginVersion: String,
    private val impl: CloudXModuleImpl,
    private val promise: Promise
) : Runnable {

    override fun run() {
        val configuration = CloudXInitializationConfiguration.builder(appKey)
            .setPluginVersion(pluginVersion)
            .build()

        // The promise is not settled here: InitializationResultListener resolves or rejects it
        // once the SDK reports back.
        CloudX.initialize(
            impl.reactApplicationContext,
            configuration,
            InitializationResultListener(impl, promise)
        )
    }
}
