/*
 * Events a banner adapter delegate emits through its shared flow; only Error carries data.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXError

/**
 * Sealed, so a when over these events can be exhaustive without an else branch.
 */
sealed class BannerAdapterDelegateEvent {
    object Load : BannerAdapterDelegateEvent()
    object Show : BannerAdapterDelegateEvent()
    object Hide : BannerAdapterDelegateEvent()
    object Impression : BannerAdapterDelegateEvent()

    object Click : BannerAdapterDelegateEvent()
    object Expanded : BannerAdapterDelegateEvent()
    object Collapsed : BannerAdapterDelegateEvent()

    data class Error(val error: CloudXError) : BannerAdapterDelegateEvent()
}
