/*
 * Groups everything the SDK holds per ad network into one value: adapter initializers, bid-request
 * extras providers, one factory map per ad format (banner, interstitial, app open, rewarded,
 * native) and compatibility data, plus a single renderer factory set. Callers look up a network's
 * entry in the map for the role they need.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork

/**
 * The maps are independent, so a network can have an entry in some maps and not in others. The
 * renderer is the only member that is not keyed by network.
 */
class AdapterFactories(
    val initializers: Map<AdNetwork, CloudXAdapterInitializer>,
    val adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    val banners: Map<AdNetwork, CloudXAdViewAdapterFactory>,
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory>,
    val appOpens: Map<AdNetwork, CloudXAppOpenAdapterFactory>,
    val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory>,
    val nativeAds: Map<AdNetwork, CloudXNativeAdAdapterFactory>,
    val renderer: CloudXRendererFactorySet,
    val compatibility: Map<AdNetwork, AdapterCompatibility>
)
