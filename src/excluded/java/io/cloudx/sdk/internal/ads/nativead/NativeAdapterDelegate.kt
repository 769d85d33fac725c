/*
 * Native delegate contract: the common load and destroy methods, plus a flow of native events and
 * the loaded ad.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.ads.CXAdapterDelegate

import kotlinx.coroutines.flow.SharedFlow

interface NativeAdapterDelegate : CXAdapterDelegate {
    val event: SharedFlow<NativeAdapterDelegateEvent>

    val loadedNativeAd: CloudXNativeAd?
}
