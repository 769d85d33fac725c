/*
 * Connects a mediation rewarded-video unit to a Chartboost Rewarded ad. loadAd reads the ad
 * location from adData, builds a Rewarded object with a wrapped listener, and caches it, passing
 * server bid data when there is any. showAd checks isAdAvailable before calling show. All these
 * methods share the one rewardedAd field, so an ad must be loaded before it can be shown. After
 * destroyAd, isAdAvailable reports false until the next load.
 */
package com.ironsource.adapters.chartboost.rewarded

import android.app.Activity
import android.content.Context
import com.chartboost.sdk.ads.Rewarded
import com.ironsource.adapters.chartboost.ChartboostAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseRewardedVideo

class ChartboostRewardedAdapter(
    networkSettings: NetworkSettings
) : LevelPlayBaseRewardedVideo<ChartboostAdapter>(networkSettings) {

    private var rewardedAd: Rewarded? = null

    override fun loadAd(adData: AdData, context: Context, listener: RewardedVideoAdListener) {
        val adLocation = adData.getString("adLocation")
        IronLog.ADAPTER_API.verbose(String.format("adLocation = %s", adLocation ?: ""))

        // A null or empty location fails the load with code 1002 and creates no ad, so any ad
        // already stored in rewardedAd stays in place.
        if (adLocation.isNullOrEmpty()) {
            val message = String.format("Missing param - %s", "adLocation")
            IronLog.INTERNAL.error(message)
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                1002,
                message
            )
            return
        }

        val serverData = adData.getServerData()
        // Each successful load replaces the field, so only the most recently loaded ad can be
        // checked or shown.
        rewardedAd = Rewarded(
            adLocation,
            ChartboostRewardedListener(listener),
            ChartboostAdapter.mediation
        )

        // Non-empty server data goes to cache(serverData); otherwise the plain cache() overload is
        // used.
        if (!serverData.isNullOrEmpty()) {
            rewardedAd?.cache(serverData)
        } else {
            rewardedAd?.cache()
        }
    }

    override fun showAd(adData: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        IronLog.ADAPTER_API.verbose()

        // With no loaded ad, or one not yet cached, the show fails with code 1001 and show is
        // never called.
        if (!isAdAvailable(adData)) {
            IronLog.INTERNAL.error("Ad is not available")
            listener.onAdShowFailed(1001, "Ad is not available")
            return
        }

        rewardedAd?.show()
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // A null field counts as not available.
        return rewardedAd?.isCached() ?: false
    }

    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()
        // Only the reference is dropped; no method is called on the Rewarded object.
        rewardedAd = null
    }

    override fun collectBiddingData(
        adData: AdData?,
        context: Context,
        biddingDataCallback: BiddingDataCallback
    ) {
        val adapter = getNetworkAdapter()
        // A missing adapter is reported through the callback rather than thrown.
        if (adapter == null) {
            val errorMessage = "Network adapter is null"
            IronLog.INTERNAL.error(errorMessage)
            biddingDataCallback.onFailure(errorMessage)
            return
        }
        adapter.collectBiddingData(biddingDataCallback)
    }
}
