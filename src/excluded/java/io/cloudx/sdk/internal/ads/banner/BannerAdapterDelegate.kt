/*
 * Adds a shared flow of banner lifecycle events to the common delegate contract.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.CXAdapterDelegate

import kotlinx.coroutines.flow.SharedFlow

/**
 * Banner Adapter
 */
interface BannerAdapterDelegate : CXAdapterDelegate {
    val event: SharedFlow<BannerAdapterDelegateEvent>
}
