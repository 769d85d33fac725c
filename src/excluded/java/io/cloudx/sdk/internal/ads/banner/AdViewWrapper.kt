package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import kotlinx.coroutines.flow.SharedFlow

internal interface AdViewWrapper : TransferableFillWrapper {

    /**
     * As a hot SharedFlow, collectors see only events emitted after subscribing, plus any replayed
     * ones.
     */
    val event: SharedFlow<AdViewWrapperEvent>

    /** Uptime (ms) at which the underlying ad was loaded. */
    val loadedAtUptimeMs: Long

    val suspendsRefreshWhileDisplayed: Boolean

    /**
     * The contract accepts null as the listener.
     */
    fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?)

    /**
     * Installs the platform view as a child of the ad view container.
     */
    fun attachToAdViewContainer()

    /**
     * Re-binds the fill to a different container.
     */
    fun rebindAdViewContainer(container: CXAdViewContainer)
}
