/*
 * Models SDK initialization as a closed set of states: not started, in progress with partly
 * gathered results, or finished with a built SDK context.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.CXSdkConfiguration
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.config.Config

sealed class InitializationState {

    /**
     * Every field except attempt is nullable, so this state can exist before the plugin version,
     * config, readiness registry or factories are known.
     */
    data class Initializing(
        val attempt: Long,
        val pluginVersion: String?,
        val config: Config?,
        val adapterReadiness: AdapterReadinessRegistry?,
        val adapterFactories: AdapterFactories?
    ) : InitializationState()

    data object Uninitialized : InitializationState() {
        override fun toString() = "Uninitialized"
    }

    data class Initialized(val sdkContext: CXSdkContext) : InitializationState() {
        /**
         * Built once from the context's config when this state is created, and not recomputed on
         * each read.
         */
        val configuration = CXSdkConfiguration(sdkContext.config)

    }
}
