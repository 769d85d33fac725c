// Stand-in for the CloudX ad SDK (an ad service, not rebuilt here): its ads, ad views and listeners.
// An ad loads once the SDK is initialized; showing it reports displayed, revenue paid, the reward
// for a rewarded ad, then hidden.
package io.cloudx.sdk

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout

enum class CloudXAdFormat { BANNER, MREC, INTERSTITIAL, APP_OPEN, REWARDED, NATIVE }

interface CloudXAd {
    val adUnitId: String
    val adFormat: CloudXAdFormat
    val networkName: String
    val networkPlacement: String?
    val placement: String?
    val revenue: Double
    val adValues: Map<String, String>
}

/** The ad the stand-in serves; its values are the extra parameters set on the ad. */
private data class StandInAd(
    override val adUnitId: String,
    override val adFormat: CloudXAdFormat,
    override val placement: String?,
    override val adValues: Map<String, String>,
) : CloudXAd {
    override val networkName = "CloudX"
    override val networkPlacement: String? = null
    override val revenue = 0.0
}

private fun standInAd(adUnitId: String, adFormat: CloudXAdFormat, placement: String?, extraParameters: Map<String, Any?>): CloudXAd =
    StandInAd(adUnitId, adFormat, placement, extraParameters.mapValues { it.value.toString() })

class CloudXReward(val label: String, val amount: Int)

interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(cloudXAd: CloudXAd)
}

interface CloudXAdViewListener {
    fun onAdLoaded(cloudXAd: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError)
    fun onAdClicked(cloudXAd: CloudXAd)
    fun onAdExpanded(ad: CloudXAd)
    fun onAdCollapsed(ad: CloudXAd)
}

interface CloudXFullscreenAdListener {
    fun onAdLoaded(cloudXAd: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError)
    fun onAdClicked(cloudXAd: CloudXAd)
    fun onAdDisplayed(cloudXAd: CloudXAd)
    fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError)
    fun onAdHidden(cloudXAd: CloudXAd)
}

interface CloudXInterstitialListener : CloudXFullscreenAdListener

interface CloudXAppOpenListener : CloudXFullscreenAdListener

interface CloudXRewardedListener : CloudXFullscreenAdListener {
    fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward)
}

abstract class CloudXFullscreenAd<L : CloudXFullscreenAdListener>(
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
) {
    var listener: L? = null
    var revenueListener: CloudXAdRevenueListener? = null
    private val extraParameters = linkedMapOf<String, Any?>()
    private var loaded = false
    private var destroyed = false

    fun load() {
        if (destroyed) return
        if (!CloudX.isInitialized()) {
            listener?.onAdLoadFailed(adUnitId, CloudX.error(CloudXErrorCode.NOT_INITIALIZED, "The SDK is not initialized"))
            return
        }
        loaded = true
        listener?.onAdLoaded(standInAd(adUnitId, adFormat, null, extraParameters))
    }

    fun isAdReady(): Boolean = loaded

    fun show(activity: Activity, placement: String?, customData: String?) {
        if (destroyed) return
        val ad = standInAd(adUnitId, adFormat, placement, extraParameters)
        if (!loaded) {
            listener?.onAdDisplayFailed(ad, CloudX.error(CloudXErrorCode.AD_NOT_READY, "The ad is not ready"))
            return
        }
        loaded = false
        listener?.onAdDisplayed(ad)
        revenueListener?.onAdRevenuePaid(ad)
        onShown(ad)
        listener?.onAdHidden(ad)
    }

    protected open fun onShown(ad: CloudXAd) {}

    fun setExtraParameter(key: String, value: Any?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    fun destroy() {
        destroyed = true
        loaded = false
    }
}

class CloudXInterstitialAd internal constructor(adUnitId: String) :
    CloudXFullscreenAd<CloudXInterstitialListener>(adUnitId, CloudXAdFormat.INTERSTITIAL)

class CloudXAppOpenAd internal constructor(adUnitId: String) :
    CloudXFullscreenAd<CloudXAppOpenListener>(adUnitId, CloudXAdFormat.APP_OPEN)

class CloudXRewardedAd internal constructor(adUnitId: String) :
    CloudXFullscreenAd<CloudXRewardedListener>(adUnitId, CloudXAdFormat.REWARDED) {
    override fun onShown(ad: CloudXAd) {
        listener?.onUserRewarded(ad, CloudXReward("reward", 1))
    }
}

/** A banner or MREC; a load reports loaded and revenue paid. */
class CloudXAdView internal constructor(
    context: Context,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
) : FrameLayout(context) {
    private var listener: CloudXAdViewListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null
    private var currentPlacement: String? = null
    private var currentCustomData: String? = null
    private val currentExtraParameters = linkedMapOf<String, Any?>()
    val placement: String? get() = currentPlacement
    val customData: String? get() = currentCustomData
    val extraParameters: Map<String, Any?> get() = currentExtraParameters
    var isAutoRefreshEnabled = false
        private set
    var isDestroyed = false
        private set

    fun setListener(listener: CloudXAdViewListener?) { this.listener = listener }

    fun setRevenueListener(listener: CloudXAdRevenueListener?) { revenueListener = listener }

    fun setPlacement(placement: String?) { currentPlacement = placement }

    fun setCustomData(customData: String?) { currentCustomData = customData }

    fun setExtraParameter(key: String, value: Any?) {
        if (value == null) currentExtraParameters.remove(key) else currentExtraParameters[key] = value
    }

    fun load() {
        if (isDestroyed) return
        if (!CloudX.isInitialized()) {
            listener?.onAdLoadFailed(adUnitId, CloudX.error(CloudXErrorCode.NOT_INITIALIZED, "The SDK is not initialized"))
            return
        }
        val ad = standInAd(adUnitId, adFormat, currentPlacement, currentExtraParameters)
        listener?.onAdLoaded(ad)
        revenueListener?.onAdRevenuePaid(ad)
    }

    fun startAutoRefresh() { isAutoRefreshEnabled = !isDestroyed }

    fun stopAutoRefresh() { isAutoRefreshEnabled = false }

    fun destroy() {
        isDestroyed = true
        isAutoRefreshEnabled = false
    }
}
