package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterDelegate

/**
 * Rewarded Adapter
 */
interface RewardedAdapterDelegate : FullscreenAdAdapterDelegate<RewardedAdapterDelegateEvent>
