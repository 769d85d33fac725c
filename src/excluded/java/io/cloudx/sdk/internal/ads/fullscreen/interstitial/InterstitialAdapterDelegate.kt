package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterDelegate

/**
 * Interstitial Adapter
 */
interface InterstitialAdapterDelegate : FullscreenAdAdapterDelegate<InterstitialAdapterDelegateEvent>
