/*
 * Holds the string names of ad lifecycle events, grouped by ad format, so the code that sends an
 * event and the JS code that listens for it use one spelling. CloudXAdView dispatches the four
 * AdView names through CloudXAdViewEvent, which uses the string directly as the event's
 * registration name.
 */
package com.melberex

object CloudXAdEvents {
    /**
     * The rewarded group has eight names, one more than interstitial and app-open, for the
     * received-reward step.
     */
    const val ON_REWARDED_AD_LOADED_EVENT = "OnRewardedAdLoadedEvent"
    const val ON_REWARDED_AD_LOAD_FAILED_EVENT = "OnRewardedAdLoadFailedEvent"
    /**
     * Revenue-paid names in the rewarded, interstitial, app-open, banner and MREC groups drop the
     * Event suffix that the other names carry, so a name can't be built by appending that suffix
     * to a step.
     */
    const val ON_REWARDED_AD_REVENUE_PAID = "OnRewardedAdRevenuePaid"
    const val ON_REWARDED_AD_CLICKED_EVENT = "OnRewardedAdClickedEvent"
    const val ON_REWARDED_AD_DISPLAYED_EVENT = "OnRewardedAdDisplayedEvent"
    const val ON_REWARDED_AD_DISPLAY_FAILED_EVENT = "OnRewardedAdDisplayFailedEvent"
    const val ON_REWARDED_AD_HIDDEN_EVENT = "OnRewardedAdHiddenEvent"
    const val ON_REWARDED_AD_RECEIVED_REWARD_EVENT = "OnRewardedAdReceivedRewardEvent"

    // Fullscreen

    const val ON_INTERSTITIAL_LOADED_EVENT = "OnInterstitialLoadedEvent"
    /**
     * The interstitial and app-open groups share the same seven steps: loaded, load failed,
     * revenue paid, clicked, displayed, display failed and hidden.
     */
    const val ON_INTERSTITIAL_LOAD_FAILED_EVENT = "OnInterstitialLoadFailedEvent"
    const val ON_INTERSTITIAL_AD_REVENUE_PAID = "OnInterstitialAdRevenuePaid"
    const val ON_INTERSTITIAL_CLICKED_EVENT = "OnInterstitialClickedEvent"
    const val ON_INTERSTITIAL_DISPLAYED_EVENT = "OnInterstitialDisplayedEvent"
    const val ON_INTERSTITIAL_DISPLAY_FAILED_EVENT = "OnInterstitialDisplayFailedEvent"
    const val ON_INTERSTITIAL_HIDDEN_EVENT = "OnInterstitialHiddenEvent"

    const val ON_APPOPEN_LOADED_EVENT = "OnAppOpenLoadedEvent"
    const val ON_APPOPEN_LOAD_FAILED_EVENT = "OnAppOpenLoadFailedEvent"
    const val ON_APPOPEN_AD_REVENUE_PAID = "OnAppOpenAdRevenuePaid"
    const val ON_APPOPEN_CLICKED_EVENT = "OnAppOpenClickedEvent"
    const val ON_APPOPEN_DISPLAYED_EVENT = "OnAppOpenDisplayedEvent"
    const val ON_APPOPEN_DISPLAY_FAILED_EVENT = "OnAppOpenDisplayFailedEvent"
    const val ON_APPOPEN_HIDDEN_EVENT = "OnAppOpenHiddenEvent"



    // AdView

    const val ON_AD_VIEW_LOADED_EVENT = "onAdLoadedEvent"
    /**
     * The AdView names start with a lowercase letter, unlike every other group. CloudXAdView
     * passes the exact string as the event name, so changing one changes the event name JS
     * receives.
     */
    const val ON_AD_VIEW_LOAD_FAILED_EVENT = "onAdLoadFailedEvent"
    const val ON_AD_VIEW_CLICKED_EVENT = "onAdClickedEvent"
    const val ON_AD_VIEW_REVENUE_PAID_EVENT = "onAdRevenuePaidEvent"


    // Banner
    const val ON_BANNER_AD_LOADED_EVENT = "OnBannerAdLoadedEvent"
    /**
     * Banner and MREC have expanded and collapsed steps in place of the displayed, display-failed
     * and hidden steps.
     */
    const val ON_BANNER_AD_LOAD_FAILED_EVENT = "OnBannerAdLoadFailedEvent"
    const val ON_BANNER_AD_REVENUE_PAID = "OnBannerAdRevenuePaid"
    const val ON_BANNER_AD_CLICKED_EVENT = "OnBannerAdClickedEvent"
    const val ON_BANNER_AD_EXPANDED_EVENT = "OnBannerAdExpandedEvent"
    const val ON_BANNER_AD_COLLAPSED_EVENT = "OnBannerAdCollapsedEvent"


    // MREC
    const val ON_MREC_AD_LOADED_EVENT = "OnMRecAdLoadedEvent"
    const val ON_MREC_AD_LOAD_FAILED_EVENT = "OnMRecAdLoadFailedEvent"
    const val ON_MREC_AD_REVENUE_PAID = "OnMRecAdRevenuePaid"
    const val ON_MREC_AD_CLICKED_EVENT = "OnMRecAdClickedEvent"
    const val ON_MREC_AD_EXPANDED_EVENT = "OnMRecAdExpandedEvent"
    const val ON_MREC_AD_COLLAPSED_EVENT = "OnMRecAdCollapsedEvent"

}
