/*
 * Closed set of events a native adapter delegate emits; the loaded and impression events carry
 * optional extra info maps.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

sealed class NativeAdapterDelegateEvent {
    data class NativeAdLoaded(
        val nativeAd: CloudXNativeAd,
        val extraInfo: Map<String, Any?>?
    ) : NativeAdapterDelegateEvent()

    data class Impression(
        val extraInfo: Map<String, Any?>?
    ) : NativeAdapterDelegateEvent()

    data class Error(
        val error: CloudXError
    ) : NativeAdapterDelegateEvent()

    /**
     * Events without payload are singleton objects, so collectors match them by identity or with
     * is.
     */
    object Click : NativeAdapterDelegateEvent()

    object Closed : NativeAdapterDelegateEvent()

    object Expired : NativeAdapterDelegateEvent()
}
