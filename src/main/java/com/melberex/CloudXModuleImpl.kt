/*
 * Bridges React Native calls to the CloudX ad SDK. Most public methods post their work to the
 * React UI queue thread, where ads are looked up or created in concurrent maps keyed by ad unit
 * id. SDK listener callbacks are turned into named device events for JavaScript, and getConstants
 * exposes the same event names. Interstitial, app open and rewarded ads are created and cached on
 * first use. Banner and MREC views are created only when a position is supplied, wrapped in a
 * RelativeLayout container added to the activity content, and positioned with gravity, margins and
 * translation. Arbiter and revenue calls turn loose JS maps into SDK types, dropping malformed
 * entries with a warning, and host destroy tears down every cached ad.
 */
package com.melberex

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns all per-ad-unit state for one React context. The init block registers the instance as a
 * lifecycle listener, so onHostDestroy runs when the host is destroyed.
 */
class CloudXModuleImpl(internal val reactApplicationContext: ReactApplicationContext) : LifecycleEventListener {
    companion object {
        /**
         * Also serves as the log tag, so every warning and error from this class is tagged with
         * the module name.
         */
        const val MODULE_NAME: String = "CloudX"
        private const val TAG = MODULE_NAME
        /**
         * Used when a GAM arbiter bid has no usable networkName, that is, one that is absent, not
         * a string, or blank.
         */
        private const val GAM_DEFAULT_NETWORK_NAME = "gam"
        /**
         * Used when an ADMOB arbiter bid has no usable networkName, by the same rule as the GAM
         * default.
         */
        private const val ADMOB_DEFAULT_NETWORK_NAME = "admob"
    }

    /**
     * Last activity seen through maybeGetCurrentActivity. It lets show and attach calls still work
     * while the context briefly reports no current activity.
     */
    private var currentActivity: Activity? = null

    init {
        reactApplicationContext.addLifecycleEventListener(this)
    }

    /**
     * Refreshes the cache whenever the context has an activity and otherwise returns the cached
     * one. The result is null only if no activity has been seen since this instance was built.
     */
    private fun maybeGetCurrentActivity(): Activity? {
        currentActivity = if (reactApplicationContext.hasCurrentActivity()) {
            reactApplicationContext.currentActivity
        } else {
            currentActivity
        }
        return currentActivity
    }

    /**
     * CloudXAd built from the nested "ad" map of a CLOUDX arbiter bid, so that a JS-described ad
     * can enter the arbiter. Being a data class, it compares by value.
     */
    private data class ReactNativeCloudXAd(
        override val adUnitId: String,
        override val adFormat: CloudXAdFormat,
        override val networkName: String,
        override val networkPlacement: String?,
        override val placement: String?,
        override val revenue: Double,
        override val adValues: Map<String, String>,
    ) : CloudXAd

    /**
     * Shorthand for posting a Kotlin lambda to the same UI queue thread that the Runnable-based
     * methods use.
     */
    private fun onUiThread(block: () -> Unit) {
        reactApplicationContext.runOnUiQueueThread { block() }
    }

    // Interstitial Ad Units
    private val interstitials = ConcurrentHashMap<String, CloudXInterstitialAd>()

    // App Open Ad Units
    private val appOpenAds = ConcurrentHashMap<String, CloudXAppOpenAd>()

    // Rewarded Ad Units
    private val rewardedAds = ConcurrentHashMap<String, CloudXRewardedAd>()

    // Banner and MREC Ad Units
    private val adViews = ConcurrentHashMap<String, CloudXAdView>()
    /**
     * Filled only by createAdView. onHostDestroy reads it to know which views to destroy and with
     * which format.
     */
    internal val adViewAdFormats = ConcurrentHashMap<String, CloudXAdFormat>()
    /**
     * Position name per view. An empty string marks a view that a placement or custom data setter
     * created before createAdView supplied a position.
     */
    private val adViewPositions = ConcurrentHashMap<String, String>()
    /**
     * Offsets are kept in dp and converted to pixels with the display density each time
     * positionAdView runs.
     */
    private val adViewOffsetsDp = ConcurrentHashMap<String, Pair<Float, Float>>()
    /**
     * Extra parameters set before a view exists are buffered here. createAdView applies them
     * before the first load, and destroyAdView drops them.
     */
    private val adViewExtraParameters = ConcurrentHashMap<String, ConcurrentHashMap<String, Any>>()
    /**
     * Ids for which show was requested before any view existed. createAdView shows them right
     * after it loads, and hideAdView or destroyAdView cancels the request.
     */
    private val adUnitIdsToShowAfterCreate = ConcurrentHashMap.newKeySet<String>()
    /**
     * A zero offset on both axes, used when a view has no stored offsets.
     */
    private val DEFAULT_AD_VIEW_OFFSET_DP: Pair<Float, Float> = Pair(0f, 0f)

    /**
     * Event names are chosen once, when the listener is built. An MREC format yields the OnMRec
     * names and any other format yields the OnBanner names, so one listener shape serves both view
     * types.
     */
    private fun createAdViewListener(adUnitId: String, adFormat: CloudXAdFormat): CloudXAdViewListener {
        val isMrec = adFormat == CloudXAdFormat.MREC
        val loadedEventName = if (isMrec) "OnMRecAdLoadedEvent" else "OnBannerAdLoadedEvent"
        val loadFailedEventName = if (isMrec) "OnMRecAdLoadFailedEvent" else "OnBannerAdLoadFailedEvent"
        val clickedEventName = if (isMrec) "OnMRecAdClickedEvent" else "OnBannerAdClickedEvent"
        val expandedEventName = if (isMrec) "OnMRecAdExpandedEvent" else "OnBannerAdExpandedEvent"
        val collapsedEventName = if (isMrec) "OnMRecAdCollapsedEvent" else "OnBannerAdCollapsedEvent"

        return object : CloudXAdViewListener {
            override fun onAdLoaded(cloudXAd: CloudXAd) {
                // Re-applies size, gravity and offsets on every load. A view that is not yet
                // inside a RelativeLayout container is left alone, because positionAdView returns
                // early for it.
                positionAdView(adUnitId, adFormat)

                // Called with no position, so this only looks the view up and never creates one.
                val existingAdView = retrieveAdView(adUnitId, adFormat)
                // A view that is GONE, as hideAdView leaves it, or not yet attached has its auto
                // refresh stopped after each load. showAdView starts it again when the view is
                // shown.
                if (existingAdView != null && (existingAdView.visibility != View.VISIBLE || existingAdView.parent == null)) {
                    existingAdView.stopAutoRefresh()
                }
                // Emitted after positioning, so JS receives the event once the view already has
                // its final layout.
                sendReactNativeEvent(loadedEventName, getAdInfo(cloudXAd))
            }

            /**
             * This parameter shadows the outer adUnitId, so the payload uses the id the SDK
             * reports.
             */
            override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
                sendReactNativeEvent(loadFailedEventName, getAdLoadFailedInfo(adUnitId, cloudXError))
            }

            override fun onAdClicked(cloudXAd: CloudXAd) {
                sendReactNativeEvent(clickedEventName, getAdInfo(cloudXAd))
            }

            override fun onAdExpanded(cloudXAd: CloudXAd) {
                sendReactNativeEvent(expandedEventName, getAdInfo(cloudXAd))
            }

            override fun onAdCollapsed(cloudXAd: CloudXAd) {
                sendReactNativeEvent(collapsedEventName, getAdInfo(cloudXAd))
            }
        }
    }

    /**
     * Picks the revenue event name by format, using the same MREC-or-banner rule as
     * createAdViewListener.
     */
    private fun createAdViewRevenueListener(adUnitId: String, adFormat: CloudXAdFormat): CloudXAdRevenueListener {
        val eventName = if (adFormat == CloudXAdFormat.MREC) "OnMRecAdRevenuePaid" else "OnBannerAdRevenuePaid"
        return object : CloudXAdRevenueListener {
            override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
                sendReactNativeEvent(eventName, getAdInfo(cloudXAd))
            }
        }
    }

    /**
     * Maps each interstitial callback to a fixed event name. These names must stay equal to the
     * values listed in getConstants.
     */
    private fun createInterstitialListener(adUnitId: String): CloudXInterstitialListener {
        return object : CloudXInterstitialListener {
            override fun onAdLoaded(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnInterstitialLoadedEvent", getAdInfo(cloudXAd))
            }

            override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
                sendReactNativeEvent("OnInterstitialLoadFailedEvent", getAdLoadFailedInfo(adUnitId, cloudXError))
            }

            override fun onAdClicked(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnInterstitialClickedEvent", getAdInfo(cloudXAd))
            }

            override fun onAdDisplayed(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnInterstitialDisplayedEvent", getAdInfo(cloudXAd))
            }

            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
                // The payload combines the ad and the error through getAdDisplayFailedInfo, unlike
                // load failures, which only have the ad unit id.
                sendReactNativeEvent("OnInterstitialDisplayFailedEvent", getAdDisplayFailedInfo(cloudXAd, cloudXError))
            }

            override fun onAdHidden(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnInterstitialHiddenEvent", getAdInfo(cloudXAd))
            }
        }
    }

    /**
     * Same mapping as the interstitial listener, using the OnAppOpen event names from
     * getConstants.
     */
    private fun createAppOpenListener(adUnitId: String): CloudXAppOpenListener {
        return object : CloudXAppOpenListener {
            override fun onAdLoaded(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnAppOpenLoadedEvent", getAdInfo(cloudXAd))
            }

            override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
                sendReactNativeEvent("OnAppOpenLoadFailedEvent", getAdLoadFailedInfo(adUnitId, cloudXError))
            }

            override fun onAdClicked(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnAppOpenClickedEvent", getAdInfo(cloudXAd))
            }

            override fun onAdDisplayed(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnAppOpenDisplayedEvent", getAdInfo(cloudXAd))
            }

            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
                sendReactNativeEvent("OnAppOpenDisplayFailedEvent", getAdDisplayFailedInfo(cloudXAd, cloudXError))
            }

            override fun onAdHidden(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnAppOpenHiddenEvent", getAdInfo(cloudXAd))
            }
        }
    }

    /**
     * Same callbacks as the interstitial listener plus onUserRewarded, using the OnRewardedAd
     * event names.
     */
    private fun createRewardedListener(adUnitId: String): CloudXRewardedListener {
        return object : CloudXRewardedListener {
            override fun onAdLoaded(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnRewardedAdLoadedEvent", getAdInfo(cloudXAd))
            }

            override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
                sendReactNativeEvent("OnRewardedAdLoadFailedEvent", getAdLoadFailedInfo(adUnitId, cloudXError))
            }

            override fun onAdClicked(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnRewardedAdClickedEvent", getAdInfo(cloudXAd))
            }

            override fun onAdDisplayed(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnRewardedAdDisplayedEvent", getAdInfo(cloudXAd))
            }

            override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
                sendReactNativeEvent("OnRewardedAdDisplayFailedEvent", getAdDisplayFailedInfo(cloudXAd, cloudXError))
            }

            override fun onAdHidden(cloudXAd: CloudXAd) {
                sendReactNativeEvent("OnRewardedAdHiddenEvent", getAdInfo(cloudXAd))
            }

            /**
             * Adds the reward to the usual ad info payload. For example, a reward labelled "coins"
             * with amount 5 adds rewardLabel "coins" and rewardAmount 5.
             */
            override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) {
                val adInfo = getAdInfo(cloudXAd)
                adInfo.putString("rewardLabel", reward.label)
                adInfo.putInt("rewardAmount", reward.amount)
                sendReactNativeEvent("OnRewardedAdReceivedRewardEvent", adInfo)
            }
        }
    }

    /**
     * Shared by the three fullscreen formats. Each caller passes its own revenue event name, for
     * example "OnInterstitialAdRevenuePaid".
     */
    private fun createFullscreenRevenueListener(adUnitId: String, eventName: String): CloudXAdRevenueListener {
        return object : CloudXAdRevenueListener {
            override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
                sendReactNativeEvent(eventName, getAdInfo(cloudXAd))
            }
        }
    }

    /**
     * Does nothing when no parameters were buffered for this id. The buffer is not cleared here,
     * so it stays until destroyAdView removes the id.
     */
    private fun applyPendingExtraParameters(adUnitId: String, adView: CloudXAdView) {
        val pendingParameters = adViewExtraParameters[adUnitId] ?: return
        CloudXExtraParameters.applyToAdView(adView, pendingParameters)
    }

    /**
     * Reads the "bids" array from the configuration. A missing or non-array value gives an empty
     * list. Non-map entries and bids that toArbiterBid rejects are skipped with a warning, and
     * input order is kept. For example, [{platform:"pubmatic", price:1.2}, 5, {platform:"x"}]
     * yields one PubMatic bid.
     */
    internal fun arbiterBids(configuration: ReadableMap): List<CloudXArbiterBid> {
        if (!configuration.hasKey("bids") || configuration.getType("bids") != ReadableType.Array) return emptyList()
        val bidsArray = configuration.getArray("bids") ?: return emptyList()
        val bids = ArrayList<CloudXArbiterBid>()
        for (index in 0 until bidsArray.size()) {
            // Checking the element type first means getMap is only called on map entries.
            if (bidsArray.getType(index) != ReadableType.Map) {
                Log.w(TAG, "arbiter: ignoring non-map bid at index=$index")
                continue
            }
            // A null map is skipped silently, and a null from toArbiterBid adds nothing.
            bidsArray.getMap(index)?.let { bid ->
                toArbiterBid(bid, index)?.let(bids::add)
            }
        }
        return bids
    }

    /**
     * The platform string is uppercased before matching, so "levelplay", "LevelPlay" and
     * "LEVELPLAY" all pick the same builder. A missing or non-string platform reaches the else
     * branch and is logged as platform=null.
     */
    private fun toArbiterBid(source: ReadableMap, index: Int): CloudXArbiterBid? {
        val platform = stringValue(source, "platform")?.uppercase()
        return when (platform) {
            "CLOUDX" -> cloudXArbiterBid(source, index)
            "LEVELPLAY" -> levelPlayArbiterBid(source, index)
            "PUBMATIC" -> pubMaticArbiterBid(source, index)
            "CUSTOM" -> customArbiterBid(source, index)
            "ADMOB" -> adMobArbiterBid(source, index)
            "GAM" -> gamArbiterBid(source, index)
            else -> {
                Log.w(TAG, "arbiter: ignoring bid with unsupported platform=$platform at index=$index")
                null
            }
        }
    }

    private fun cloudXArbiterBid(source: ReadableMap, index: Int): CloudXArbiterBid? {
        // The ad fields sit in a nested "ad" map, not on the bid itself. A missing or non-map "ad"
        // rejects the bid.
        val adSource = if (source.hasKey("ad") && source.getType("ad") == ReadableType.Map) {
            source.getMap("ad")
        } else {
            null
        }
        if (adSource == null) {
            Log.w(TAG, "arbiter: ignoring CLOUDX bid with missing ad at index=$index")
            return null
        }

        val adUnitId = stringValue(adSource, "adUnitId")
        val adFormat = stringValue(adSource, "adFormat")?.let(::toCloudXAdFormatOrNull)
        val networkName = stringValue(adSource, "networkName")
        // Blank strings count as missing. An adFormat that toCloudXAdFormatOrNull cannot map, such
        // as "video", also rejects the bid.
        if (adUnitId.isNullOrBlank() || adFormat == null || networkName.isNullOrBlank()) {
            Log.w(TAG, "arbiter: ignoring CLOUDX bid with missing required ad fields at index=$index")
            return null
        }

        // Revenue defaults to 0.0 when absent or not a number. Blank optional strings become null,
        // and adValues keeps only string entries.
        return CloudXArbiterBid.cloudX(
            ReactNativeCloudXAd(
                adUnitId = adUnitId,
                adFormat = adFormat,
                networkName = networkName,
                networkPlacement = optionalStringValue(adSource, "networkPlacement"),
                placement = optionalStringValue(adSource, "placement"),
                revenue = doubleValue(adSource, "revenue") ?: 0.0,
                adValues = stringMapValue(adSource, "adValues"),
            )
        )
    }

    /**
     * networkName, revenue and precision are all required. Unlike the CUSTOM builder, precision
     * goes to the SDK as the raw string, not through CloudXArbiterPrecision.of.
     */
    private fun levelPlayArbiterBid(source: ReadableMap, index: Int): CloudXArbiterBid? {
        val networkName = stringValue(source, "networkName")
        val revenue = doubleValue(source, "revenue")
        val precision = stringValue(source, "precision")
        if (networkName.isNullOrBlank() || revenue == null || precision.isNullOrBlank()) {
            Log.w(TAG, "arbiter: ignoring LEVELPLAY bid with missing required fields at index=$index")
            return null
        }

        return CloudXArbiterBid.levelPlay(
            networkName = networkName,
            revenue = revenue,
            precision = precision,
            extras = stringMapValue(source, "extras"),
        )
    }

    /**
     * price is the only required field. partnerName and extras are optional.
     */
    private fun pubMaticArbiterBid(source: ReadableMap, index: Int): CloudXArbiterBid? {
        val price = doubleValue(source, "price")
        if (price == null) {
            Log.w(TAG, "arbiter: ignoring PUBMATIC bid with missing price at index=$index")
            return null
        }
        return CloudXArbiterBid.pubmatic(
            price = price,
            partnerName = optionalStringValue(source, "partnerName"),
            extras = stringMapValue(source, "extras"),
        )
    }

    /**
     * platformName, revenuePerImpressionUSD and precision are required. A missing or blank
     * networkName is sent as an empty string, not null.
     */
    private fun customArbiterBid(source: ReadableMap, index: Int): CloudXArbiterBid? {
        val platformName = stringValue(source, "platformName")
        val revenuePerImpressionUSD = doubleValue(source, "revenuePerImpressionUSD")
        val precision = stringValue(source, "precision")
        if (platformName.isNullOrBlank() || revenuePerImpressionUSD == null || precision.isNullOrBlank()) {
            Log.w(TAG, "arbiter: ignoring CUSTOM bid with missing required fields at index=$index")
            return null
        }

        // Precision text is converted by CloudXArbiterPrecision.of, while the LEVELPLAY builder
        // receives precision as a raw string.
        return CloudXArbiterBid.custom(
            platformName = platformName,
            networkName = optionalStringValue(source, "networkName").orEmpty(),
            revenuePerImpressionUSD = revenuePerImpressionUSD,
            precision = CloudXArbiterPrecision.of(precision),
            extras = stringMapValue(source, "extras"),
        )
    }

    /**
     * Only adUnitId is required. manualRevenuePerImpressionUSD stays null when it is absent or not
     * a number.
     */
    private fun adMobArbiterBid(source: ReadableMap, index: Int): CloudXArbiterBid? {
        val adUnitId = stringValue(source, "adUnitId")
        if (adUnitId.isNullOrBlank()) {
            Log.w(TAG, "arbiter: ignoring ADMOB bid with missing adUnitId at index=$index")
            return null
        }
        return CloudXArbiterBid.adMob(
            adUnitId = adUnitId,
            networkName = optionalStringValue(source, "networkName") ?: ADMOB_DEFAULT_NETWORK_NAME,
            manualRevenuePerImpressionUSD = doubleValue(source, "manualRevenuePerImpressionUSD"),
            extras = stringMapValue(source, "extras"),
        )
    }

    /**
     * Same rules as the ADMOB bid, with "gam" as the default network name.
     */
    private fun gamArbiterBid(source: ReadableMap, index: Int): CloudXArbiterBid? {
        val adUnitId = stringValue(source, "adUnitId")
        if (adUnitId.isNullOrBlank()) {
            Log.w(TAG, "arbiter: ignoring GAM bid with missing adUnitId at index=$index")
            return null
        }
        return CloudXArbiterBid.gam(
            adUnitId = adUnitId,
            networkName = optionalStringValue(source, "networkName") ?: GAM_DEFAULT_NETWORK_NAME,
            manualRevenuePerImpressionUSD = doubleValue(source, "manualRevenuePerImpressionUSD"),
            extras = stringMapValue(source, "extras"),
        )
    }

    /**
     * platform, revenue and adFormat are required. adFormat is passed as free text and is not
     * checked against CloudXAdFormat. Optional strings that are blank become null, and an unknown
     * precision turns into null with a warning while the rest of the data is still built.
     */
    private fun toRevenueData(source: ReadableMap): CloudXRevenueData? {
        val platform = stringValue(source, "platform")?.let(::toRevenuePlatformOrNull)
        val revenue = doubleValue(source, "revenue")
        val adFormat = stringValue(source, "adFormat")
        if (platform == null || revenue == null || adFormat.isNullOrBlank()) {
            Log.w(TAG, "reportRevenueData: ignoring data with missing or invalid required fields")
            return null
        }
        // Rejects NaN and both infinities, so only finite amounts reach the SDK.
        if (!revenue.isFinite()) {
            Log.w(TAG, "reportRevenueData: ignoring data with non-finite revenue=$revenue")
            return null
        }

        return CloudXRevenueData.builder(platform, revenue, adFormat)
            .currencyCode(optionalStringValue(source, "currencyCode"))
            .precision(stringValue(source, "precision")?.let(::toRevenuePrecisionOrNull))
            .networkName(optionalStringValue(source, "networkName"))
            .adUnitId(optionalStringValue(source, "adUnitId"))
            .thirdPartyAdPlacementId(optionalStringValue(source, "thirdPartyAdPlacementId"))
            .creativeId(optionalStringValue(source, "creativeId"))
            .networkPlacement(optionalStringValue(source, "networkPlacement"))
            .countryCode(optionalStringValue(source, "countryCode"))
            .userSegment(optionalStringValue(source, "userSegment"))
            .build()
    }

    /**
     * Trims the value before matching. A blank result gives null, so the caller rejects the data.
     * AdMob, GAM and InMobi match case-insensitively to built-in platforms, and any other text
     * becomes a custom platform with the trimmed name. For example, " Unity " becomes
     * custom("Unity").
     */
    private fun toRevenuePlatformOrNull(value: String): CloudXRevenuePlatform? {
        val platform = value.trim()
        if (platform.isBlank()) return null
        return when {
            platform.equals("AdMob", ignoreCase = true) -> CloudXRevenuePlatform.ADMOB
            platform.equals("GAM", ignoreCase = true) -> CloudXRevenuePlatform.GAM
            platform.equals("InMobi", ignoreCase = true) -> CloudXRevenuePlatform.INMOBI
            else -> CloudXRevenuePlatform.custom(platform)
        }
    }

    /**
     * Matches after lowercasing only, without trimming. "EXACT" maps to EXACT, but " exact" is
     * unknown and gives null.
     */
    private fun toRevenuePrecisionOrNull(value: String): CloudXRevenuePrecision? {
        return when (value.lowercase()) {
            "undefined" -> CloudXRevenuePrecision.UNDEFINED
            "exact" -> CloudXRevenuePrecision.EXACT
            "estimated" -> CloudXRevenuePrecision.ESTIMATED
            "publisher_defined" -> CloudXRevenuePrecision.PUBLISHER_DEFINED
            else -> {
                Log.w(TAG, "reportRevenueData: ignoring unknown precision=$value")
                null
            }
        }
    }

    /**
     * Compares the uppercased text with the enum names. For example, "mrec" gives MREC and
     * "app_open" gives APP_OPEN, while "appopen" gives null.
     */
    private fun toCloudXAdFormatOrNull(value: String): CloudXAdFormat? {
        val format = value.uppercase()
        return when (format) {
            CloudXAdFormat.BANNER.name -> CloudXAdFormat.BANNER
            CloudXAdFormat.MREC.name -> CloudXAdFormat.MREC
            CloudXAdFormat.INTERSTITIAL.name -> CloudXAdFormat.INTERSTITIAL
            CloudXAdFormat.APP_OPEN.name -> CloudXAdFormat.APP_OPEN
            CloudXAdFormat.REWARDED.name -> CloudXAdFormat.REWARDED
            CloudXAdFormat.NATIVE.name -> CloudXAdFormat.NATIVE
            else -> null
        }
    }

    /**
     * Returns null when the key is absent or holds any type other than string. A number is not
     * converted to text.
     */
    private fun stringValue(source: ReadableMap, key: String): String? {
        return if (source.hasKey(key) && source.getType(key) == ReadableType.String) {
            source.getString(key)
        } else {
            null
        }
    }

    /**
     * Also turns blank text into null, so optional builder fields are never set to whitespace.
     */
    private fun optionalStringValue(source: ReadableMap, key: String): String? {
        return stringValue(source, key)?.takeIf { it.isNotBlank() }
    }

    /**
     * Only JS numbers are accepted. The string "1.5" gives null, just as a missing key does.
     */
    private fun doubleValue(source: ReadableMap, key: String): Double? {
        return if (source.hasKey(key) && source.getType(key) == ReadableType.Number) {
            source.getDouble(key)
        } else {
            null
        }
    }

    /**
     * Keeps only entries with a non-blank key and a string value, dropping others silently. For
     * example, {a:"1", b:2, " ":"x"} becomes {a:"1"}. An absent or non-map value gives an empty
     * map.
     */
    private fun stringMapValue(source: ReadableMap, key: String): Map<String, String> {
        if (!source.hasKey(key) || source.getType(key) != ReadableType.Map) return emptyMap()
        val valuesMap = source.getMap(key) ?: return emptyMap()
        val values = mutableMapOf<String, String>()
        val iterator = valuesMap.keySetIterator()
        while (iterator.hasNextKey()) {
            val valueKey = iterator.nextKey()
            if (valueKey.isBlank() || valuesMap.getType(valueKey) != ReadableType.String) continue
            // A null string from getString skips the entry instead of storing null.
            values[valueKey] = valuesMap.getString(valueKey) ?: continue
        }
        return values
    }

    /**
     * Has the same keys as toWritableMap, so JS sees one result shape whether or not the SDK ran.
     * It uses an empty id, "NONE" as the platform, a null bidId and empty extras.
     */
    private fun emptyArbiterResult(): WritableMap {
        return Arguments.createMap().apply {
            putString("id", "")
            putString("platform", "NONE")
            putString("platformName", "NONE")
            putNull("bidId")
            putMap("extras", Arguments.createMap())
        }
    }

    /**
     * Converts an SDK arbiter result into the map that resolves the JS promise. platform is sent
     * as the enum name.
     */
    internal fun toWritableMap(result: CloudXArbiterResult): WritableMap {
        return Arguments.createMap().apply {
            putString("id", result.id)
            putString("platform", result.platform.name)
            putString("platformName", result.platformName)
            putString("bidId", result.bidId)
            putMap("extras", result.extras.toWritableMap())
        }
    }

    /**
     * Exposes the stored position so tests can check what createAdView or an update recorded.
     */
    internal fun adViewPositionForTesting(adUnitId: String): String? = adViewPositions[adUnitId]

    /**
     * Does nothing for a view that already has a parent, so repeated shows never add it twice. The
     * view is wrapped in a full-screen RelativeLayout, because positionAdView needs such a parent
     * to set gravity and margins. With no activity, the view stays detached and the error is
     * logged.
     */
    private fun maybeAttachToCurrentActivity(adView: CloudXAdView) {
        if (adView.parent != null) return
        val activity = maybeGetCurrentActivity() ?: run {
            Log.e(TAG, "maybeAttachToCurrentActivity: no activity available")
            return
        }
        val container = RelativeLayout(reactApplicationContext)
        container.addView(adView)
        activity.addContentView(
            container,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    // region Interstitial
    internal fun retrieveInterstitial(adUnitId: String): CloudXInterstitialAd {
        // The first call for an id creates the ad, attaches both listeners and caches it. Later
        // calls return the cached ad until destroyInterstitial removes it, after which the next
        // call creates a new one.
        return interstitials[adUnitId] ?: run {
            val ad = CloudX.createInterstitial(reactApplicationContext, adUnitId)
            ad.listener = createInterstitialListener(adUnitId)
            ad.revenueListener = createFullscreenRevenueListener(adUnitId, "OnInterstitialAdRevenuePaid")
            interstitials[adUnitId] = ad
            ad
        }
    }
    // endregion

    // region App Open
    internal fun retrieveAppOpen(adUnitId: String): CloudXAppOpenAd {
        // Same get-or-create rule as retrieveInterstitial, using the app open factory and event
        // names.
        return appOpenAds[adUnitId] ?: run {
            val ad = CloudX.createAppOpen(reactApplicationContext, adUnitId)
            ad.listener = createAppOpenListener(adUnitId)
            ad.revenueListener = createFullscreenRevenueListener(adUnitId, "OnAppOpenAdRevenuePaid")
            appOpenAds[adUnitId] = ad
            ad
        }
    }
    // endregion

    // region Rewarded
    internal fun retrieveRewarded(adUnitId: String): CloudXRewardedAd {
        // Same get-or-create rule as retrieveInterstitial, using the rewarded factory and event
        // names.
        return rewardedAds[adUnitId] ?: run {
            val ad = CloudX.createRewarded(reactApplicationContext, adUnitId)
            ad.listener = createRewardedListener(adUnitId)
            ad.revenueListener = createFullscreenRevenueListener(adUnitId, "OnRewardedAdRevenuePaid")
            rewardedAds[adUnitId] = ad
            ad
        }
    }
    // endregion

    // region Banner and MREC
    private fun retrieveAdView(
        adUnitId: String,
        adFormat: CloudXAdFormat,
        position: String? = null,
        offsetsDp: Pair<Float, Float> = DEFAULT_AD_VIEW_OFFSET_DP,
    ): CloudXAdView? {
        // A null position means lookup only, and that is how most callers use it. Any non-null
        // position, even "", creates and registers a missing view. The placement and custom data
        // setters pass "" on purpose, so they can create a view before createAdView.
        var adView = adViews[adUnitId]
        if (adView == null && position != null) {
            // Any format other than MREC creates a banner.
            adView = if (adFormat == CloudXAdFormat.MREC) {
                CloudX.createMREC(reactApplicationContext, adUnitId)
            } else {
                CloudX.createBanner(reactApplicationContext, adUnitId)
            }
            adView.setListener(createAdViewListener(adUnitId, adFormat))
            adView.setRevenueListener(createAdViewRevenueListener(adUnitId, adFormat))
            adViews[adUnitId] = adView
            // Position and offsets are recorded only when the view is created here. An existing
            // view keeps its stored values, whatever the caller passes.
            adViewPositions[adUnitId] = position
            adViewOffsetsDp[adUnitId] = offsetsDp
        }
        return adView
    }

    /**
     * Needs the view to sit inside a RelativeLayout container, as maybeAttachToCurrentActivity
     * creates. Otherwise it logs and returns without changes, and the stored position is applied
     * once the view is attached and positioned again.
     */
    internal fun positionAdView(adUnitId: String, adFormat: CloudXAdFormat) {
        val adView = retrieveAdView(adUnitId, adFormat) ?: return
        val currentParent = adView.parent as? RelativeLayout ?: run {
            Log.e(TAG, "positionAdView: ad view has no parent layout")
            return
        }

        // Scale from dp to pixels, used for the size and the offsets below.
        val density = reactApplicationContext.resources.displayMetrics.density

        // Get the layout parameters
        val params = adView.layoutParams as RelativeLayout.LayoutParams

        // Reset all transformations and margins
        adView.rotation = 0f
        // Clearing translation and margins first stops offsets from an earlier position from
        // adding to the new ones.
        adView.translationX = 0f
        adView.translationY = 0f
        params.setMargins(0, 0, 0, 0)

        // Set width and height explicitly
        val isMediumRectangle = adFormat == CloudXAdFormat.MREC
        // Uses the same 600dp smallest-width rule as isTablet.
        val isTablet = reactApplicationContext.resources.configuration.smallestScreenWidthDp >= 600
        // Sizes in dp are 300x250 for MREC, 728x90 for a banner on a tablet and 320x50 for a
        // banner on a phone. At density 2.75, a phone banner becomes 880x137 pixels, because 137.5
        // is truncated.
        val width = if (isMediumRectangle) 300 else if (isTablet) 728 else 320
        val height = if (isMediumRectangle) 250 else if (isTablet) 90 else 50
        params.width = (width * density).toInt()
        params.height = (height * density).toInt()
        adView.layoutParams = params

        // Set gravity based on position
        val normalizedPosition = (adViewPositions[adUnitId] ?: "BOTTOM_CENTER").uppercase()
        // An id with no stored offsets uses zero on both axes.
        val (xOffsetDp, yOffsetDp) = adViewOffsetsDp[adUnitId] ?: DEFAULT_AD_VIEW_OFFSET_DP
        // Conversion to pixels truncates. For example, 10dp at density 2.625 is 26.25 and becomes
        // 26 pixels.
        val xOffset = (xOffsetDp * density).toInt()
        val yOffset = (yOffsetDp * density).toInt()

        // Matching uses the uppercased name. BOTTOM_CENTER, an empty position and any unknown name
        // all fall to bottom center.
        val gravity = when (normalizedPosition) {
            "TOP_LEFT" -> Gravity.TOP or Gravity.START
            "TOP_CENTER" -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            "TOP_RIGHT" -> Gravity.TOP or Gravity.END
            "CENTER_LEFT" -> Gravity.CENTER_VERTICAL or Gravity.START
            "CENTERED" -> Gravity.CENTER
            "CENTER_RIGHT" -> Gravity.CENTER_VERTICAL or Gravity.END
            "BOTTOM_LEFT" -> Gravity.BOTTOM or Gravity.START
            "BOTTOM_RIGHT" -> Gravity.BOTTOM or Gravity.END
            else -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        // Gravity is set on the container, not the view, and the container's padding is cleared so
        // only the margins below move the view.
        currentParent.gravity = gravity
        currentParent.setPadding(0, 0, 0, 0)

        // Offsets become margins along the edges implied by the position; axes without an
        // aligned edge use translation instead.
        val isLeft = normalizedPosition.endsWith("LEFT")
        // A position aligned to an edge on an axis uses a margin there; a centered axis uses
        // translation instead.
        val isRight = normalizedPosition.endsWith("RIGHT")
        val isTop = normalizedPosition.startsWith("TOP")
        val isBottom = normalizedPosition.startsWith("BOTTOM")

        // Set margins along the aligned edges
        params.marginStart = if (isLeft) xOffset else 0
        params.marginEnd = if (isRight) xOffset else 0
        params.topMargin = if (isTop) yOffset else 0
        params.bottomMargin = if (isBottom) yOffset else 0

        // Apply the layout parameters to the ad view
        adView.layoutParams = params

        // Translate along axes without an aligned edge
        adView.translationX = if (isLeft || isRight) 0f else xOffset.toFloat()
        // CENTERED, CENTER_LEFT and CENTER_RIGHT have no top or bottom edge, so yOffset moves them
        // by translation from the vertical center.
        adView.translationY = if (isTop || isBottom) 0f else yOffset.toFloat()
    }

    /**
     * A non-null value marks the orientation listener as already set up.
     */
    internal var windowManager: WindowManager? = null
    /**
     * Holds -1 until setupOrientationListener records the current display rotation. The fallback
     * is ROTATION_0 when no display is available.
     */
    internal var lastRotation = -1

    /**
     * Runs only once per instance, because the early return on a non-null windowManager blocks any
     * second OrientationListener.
     */
    internal fun setupOrientationListener() {
        if (windowManager != null) return

        windowManager = reactApplicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        lastRotation = windowManager?.defaultDisplay?.rotation ?: Surface.ROTATION_0

        // The listener receives this module, so it can reach windowManager, lastRotation and the
        // internal positioning methods.
        OrientationListener(this, reactApplicationContext).enable()
    }

    /**
     * Iterates over a copy of the format map. Each destroyAdView call posts its own runnable, and
     * only ids registered by createAdView are covered. The fullscreen ads are destroyed in a later
     * runnable on the same queue, after those posted view teardowns.
     */
    override fun onHostDestroy() {
        for ((key, format) in HashMap(adViewAdFormats)) {
            destroyAdView(key, format)
        }
        // Destroys every cached interstitial, app open and rewarded ad, then empties each map, so
        // later calls create new instances.
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                for (interstitial in interstitials.values) {
                    interstitial.destroy()
                }
                interstitials.clear()

                for (appOpenAd in appOpenAds.values) {
                    appOpenAd.destroy()
                }
                appOpenAds.clear()

                for (rewardedAd in rewardedAds.values) {
                    rewardedAd.destroy()
                }
                rewardedAds.clear()
            }
        })
    }

    override fun onHostPause() {
        // no-op
    }

    override fun onHostResume() {
        // no-op
    }

    fun setVisualDebuggingEnabled(enabled: Boolean) {
        // no-op
    }

    /**
     * Every SDK callback ends here. Events go to the JS device event emitter under the given name,
     * with no check that a listener is registered.
     */
    private fun sendReactNativeEvent(name: String, params: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(name, params)
    }

    /**
     * Gives JS the event name strings. Each value must match the literal used in the listener
     * factories, or JS subscriptions will never fire. A new map is built on each call.
     */
    fun getConstants(): MutableMap<String, Any?> = mutableMapOf(
        "ON_BANNER_AD_LOADED_EVENT" to "OnBannerAdLoadedEvent",
        "ON_BANNER_AD_LOAD_FAILED_EVENT" to "OnBannerAdLoadFailedEvent",
        "ON_BANNER_AD_CLICKED_EVENT" to "OnBannerAdClickedEvent",
        "ON_BANNER_AD_EXPANDED_EVENT" to "OnBannerAdExpandedEvent",
        "ON_BANNER_AD_COLLAPSED_EVENT" to "OnBannerAdCollapsedEvent",
        "ON_BANNER_AD_REVENUE_PAID" to "OnBannerAdRevenuePaid",

        "ON_MREC_AD_LOADED_EVENT" to "OnMRecAdLoadedEvent",
        "ON_MREC_AD_LOAD_FAILED_EVENT" to "OnMRecAdLoadFailedEvent",
        "ON_MREC_AD_CLICKED_EVENT" to "OnMRecAdClickedEvent",
        "ON_MREC_AD_EXPANDED_EVENT" to "OnMRecAdExpandedEvent",
        "ON_MREC_AD_COLLAPSED_EVENT" to "OnMRecAdCollapsedEvent",
        "ON_MREC_AD_REVENUE_PAID" to "OnMRecAdRevenuePaid",

        "ON_INTERSTITIAL_LOADED_EVENT" to "OnInterstitialLoadedEvent",
        "ON_INTERSTITIAL_LOAD_FAILED_EVENT" to "OnInterstitialLoadFailedEvent",
        "ON_INTERSTITIAL_CLICKED_EVENT" to "OnInterstitialClickedEvent",
        "ON_INTERSTITIAL_DISPLAYED_EVENT" to "OnInterstitialDisplayedEvent",
        "ON_INTERSTITIAL_DISPLAY_FAILED_EVENT" to "OnInterstitialDisplayFailedEvent",
        "ON_INTERSTITIAL_HIDDEN_EVENT" to "OnInterstitialHiddenEvent",
        "ON_INTERSTITIAL_AD_REVENUE_PAID" to "OnInterstitialAdRevenuePaid",

        "ON_APPOPEN_LOADED_EVENT" to "OnAppOpenLoadedEvent",
        "ON_APPOPEN_LOAD_FAILED_EVENT" to "OnAppOpenLoadFailedEvent",
        "ON_APPOPEN_CLICKED_EVENT" to "OnAppOpenClickedEvent",
        "ON_APPOPEN_DISPLAYED_EVENT" to "OnAppOpenDisplayedEvent",
        "ON_APPOPEN_DISPLAY_FAILED_EVENT" to "OnAppOpenDisplayFailedEvent",
        "ON_APPOPEN_HIDDEN_EVENT" to "OnAppOpenHiddenEvent",
        "ON_APPOPEN_AD_REVENUE_PAID" to "OnAppOpenAdRevenuePaid",

        "ON_REWARDED_AD_LOADED_EVENT" to "OnRewardedAdLoadedEvent",
        "ON_REWARDED_AD_LOAD_FAILED_EVENT" to "OnRewardedAdLoadFailedEvent",
        "ON_REWARDED_AD_CLICKED_EVENT" to "OnRewardedAdClickedEvent",
        "ON_REWARDED_AD_DISPLAYED_EVENT" to "OnRewardedAdDisplayedEvent",
        "ON_REWARDED_AD_DISPLAY_FAILED_EVENT" to "OnRewardedAdDisplayFailedEvent",
        "ON_REWARDED_AD_HIDDEN_EVENT" to "OnRewardedAdHiddenEvent",
        "ON_REWARDED_AD_RECEIVED_REWARD_EVENT" to "OnRewardedAdReceivedRewardEvent",
        "ON_REWARDED_AD_REVENUE_PAID" to "OnRewardedAdRevenuePaid",
    )

    fun isInitialized(promise: Promise) {
        // The runnable answers the promise with the SDK's initialization state.
        reactApplicationContext.runOnUiQueueThread(IsInitializedRunnable(promise))
    }

    fun initialize(pluginVersion: String, appKey: String, promise: Promise) {
        // InitializeRunnable takes appKey before pluginVersion, the reverse of this method's
        // parameter order, and also receives this module.
        reactApplicationContext.runOnUiQueueThread(InitializeRunnable(appKey, pluginVersion, this, promise))
    }

    /**
     * Resolves true when the smallest screen width is at least 600dp. positionAdView uses the same
     * rule to pick the banner size.
     */
    fun isTablet(promise: Promise) {
        reactApplicationContext.runOnUiQueueThread( object: Runnable {
            override fun run() {
                // Consider devices with smallest screen width >= 600dp as tablets
                promise.resolve(reactApplicationContext.resources.configuration.smallestScreenWidthDp >= 600)
            }
        }
        )
    }

    fun getVersion(promise: Promise) {
        reactApplicationContext.runOnUiQueueThread(GetVersionRunnable(promise))
    }

    fun setMinLogLevel(level: String) {
        // Each of the following setters only forwards its arguments to a runnable on the UI queue
        // thread and returns nothing to JS.
        reactApplicationContext.runOnUiQueueThread(SetMinLogLevelRunnable(level))
    }

    fun setHashedUserID(hashedUserID: String) {
        reactApplicationContext.runOnUiQueueThread(SetHashedUserIdRunnable(hashedUserID))
    }

    fun setUserKeyValue(key: String, value: String) {
        reactApplicationContext.runOnUiQueueThread(SetUserKeyValueRunnable(key, value))
    }

    fun setAppKeyValue(key: String, value: String) {
        reactApplicationContext.runOnUiQueueThread(SetAppKeyValueRunnable(key, value))
    }

    fun clearAllKeyValues() {
        reactApplicationContext.runOnUiQueueThread(ClearAllKeyValuesRunnable())
    }

    fun setHasUserConsent(hasUserConsent: Boolean?) {
        // A null consent value is forwarded as null, not turned into false.
        reactApplicationContext.runOnUiQueueThread(SetHasUserConsentRunnable(hasUserConsent))
    }

    fun setDoNotSell(isDoNotSell: Boolean?) {
        // As with consent, a null value is forwarded unchanged.
        reactApplicationContext.runOnUiQueueThread(SetDoNotSellRunnable(isDoNotSell))
    }

    /**
     * With no usable bids, the promise resolves with the empty result and the SDK is not called.
     * Otherwise the promise is handed to ArbiterResultListener.
     */
    fun arbiter(configuration: ReadableMap, promise: Promise) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                // Parsing runs on the UI queue thread, so malformed bids are logged there before
                // any SDK call.
                val bids = arbiterBids(configuration)
                if (bids.isEmpty()) {
                    promise.resolve(emptyArbiterResult())
                    return
                }
                // The promise is settled later by ArbiterResultListener, which also gets this
                // module so it can call toWritableMap.
                CloudX.arbiter(
                    CloudXArbiterConfiguration.builder(bids).build(),
                    ArbiterResultListener(
                        promise = promise,
                        impl = this@CloudXModuleImpl,
                    )
                )
            }
        })
    }

    /**
     * Resolves false when toRevenueData rejects the input. Otherwise it resolves with the SDK's
     * return value, so JS can tell rejected input from an SDK outcome.
     */
    fun reportRevenueData(data: ReadableMap, promise: Promise) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                val revenueData = toRevenueData(data)
                if (revenueData == null) {
                    promise.resolve(false)
                    return
                }

                promise.resolve(CloudX.reportRevenueData(revenueData))
            }
        })
    }

    /**
     * Creates the interstitial on first use, so loading an unseen id also registers its listeners.
     */
    fun loadInterstitial(adUnitId: String) {
        reactApplicationContext.runOnUiQueueThread( object: Runnable {
            override fun run() {
                retrieveInterstitial(adUnitId).load()
            }
        })
    }

    fun setInterstitialExtraParameters(adUnitId: String, extraParameters: ReadableMap) {
        // The runnable receives this module, so it can reach the cached interstitial for this id.
        reactApplicationContext.runOnUiQueueThread(SetInterstitialExtraParametersRunnable(extraParameters, this, adUnitId))
    }

    fun isInterstitialReady(adUnitId: String, promise: Promise) {
        // The runnable resolves the promise for this id through the module.
        reactApplicationContext.runOnUiQueueThread(IsInterstitialReadyRunnable(promise, this, adUnitId))
    }

    /**
     * The ad is retrieved, and created if absent, before the activity check. With no activity, a
     * display-failed event is emitted instead of calling show, so JS still learns the result.
     */
    fun showInterstitial(adUnitId: String, placement: String?, customData: String?) {
        reactApplicationContext.runOnUiQueueThread( object: Runnable {
            override fun run() {
                val ad = retrieveInterstitial(adUnitId)
                val activity = maybeGetCurrentActivity()
                if (activity == null) {
                    Log.e(TAG, "showInterstitial: no activity available")
                    sendReactNativeEvent("OnInterstitialDisplayFailedEvent", getNoActivityDisplayFailedInfo(adUnitId))
                    return
                }
                ad.show(activity, placement, customData)
            }
        })
    }

    /**
     * Listeners are cleared before destroy, so no further events reach JS for this ad. An unknown
     * id is a no-op, and removal means the next load creates a new ad.
     */
    fun destroyInterstitial(adUnitId: String) {
        reactApplicationContext.runOnUiQueueThread( object: Runnable {
            override fun run() {
                interstitials.remove(adUnitId)?.let {
                    it.listener = null
                    it.revenueListener = null
                    it.destroy()
                }
            }
        })
    }

    /**
     * Same flow as loadInterstitial, using the app open cache.
     */
    fun loadAppOpen(adUnitId: String) {
        reactApplicationContext.runOnUiQueueThread( object: Runnable {
            override fun run() {
                retrieveAppOpen(adUnitId).load()
            }
        })
    }

    fun setAppOpenExtraParameters(adUnitId: String, extraParameters: ReadableMap) {
        reactApplicationContext.runOnUiQueueThread(SetAppOpenExtraParametersRunnable(extraParameters, this, adUnitId))
    }

    fun isAppOpenReady(adUnitId: String, promise: Promise) {
        reactApplicationContext.runOnUiQueueThread(IsAppOpenReadyRunnable(promise, this, adUnitId))
    }

    /**
     * Same no-activity rule as showInterstitial, emitting OnAppOpenDisplayFailedEvent.
     */
    fun showAppOpen(adUnitId: String, placement: String?, customData: String?) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                val ad = retrieveAppOpen(adUnitId)
                val activity = maybeGetCurrentActivity()
                if (activity == null) {
                    Log.e(TAG, "showAppOpen: no activity available")
                    sendReactNativeEvent("OnAppOpenDisplayFailedEvent", getNoActivityDisplayFailedInfo(adUnitId))
                    return
                }
                ad.show(activity, placement, customData)
            }
        })
    }

    /**
     * Same teardown order as destroyInterstitial: remove, clear the listeners, then destroy.
     */
    fun destroyAppOpen(adUnitId: String) {
        reactApplicationContext.runOnUiQueueThread( object: Runnable {
            override fun run() {
                appOpenAds.remove(adUnitId)?.let {
                    it.listener = null
                    it.revenueListener = null
                    it.destroy()
                }
            }
        })
    }

    /**
     * Same flow as loadInterstitial, using the rewarded cache.
     */
    fun loadRewarded(adUnitId: String) {
        reactApplicationContext.runOnUiQueueThread( object: Runnable {
            override fun run() {
                retrieveRewarded(adUnitId).load()
            }
        })
    }

    fun setRewardedExtraParameters(adUnitId: String, extraParameters: ReadableMap) {
        reactApplicationContext.runOnUiQueueThread(SetRewardedExtraParametersRunnable(extraParameters, this, adUnitId))
    }

    fun isRewardedReady(adUnitId: String, promise: Promise) {
        reactApplicationContext.runOnUiQueueThread(IsRewardedReadyRunnable(promise, this, adUnitId))
    }

    /**
     * Same no-activity rule as showInterstitial, emitting OnRewardedAdDisplayFailedEvent.
     */
    fun showRewarded(adUnitId: String, placement: String?, customData: String?) {
        reactApplicationContext.runOnUiQueueThread( object: Runnable {
            override fun run() {
                val ad = retrieveRewarded(adUnitId)
                val activity = maybeGetCurrentActivity()
                if (activity == null) {
                    Log.e(TAG, "showRewarded: no activity available")
                    sendReactNativeEvent("OnRewardedAdDisplayFailedEvent", getNoActivityDisplayFailedInfo(adUnitId))
                    return
                }
                ad.show(activity, placement, customData)
            }
        })
    }

    /**
     * Same teardown order as destroyInterstitial, so no reward or revenue events follow a destroy.
     */
    fun destroyRewarded(adUnitId: String) {
        reactApplicationContext.runOnUiQueueThread( object: Runnable {
            override fun run() {
                rewardedAds.remove(adUnitId)?.let {
                    it.listener = null
                    it.revenueListener = null
                    it.destroy()
                }
            }
        })
    }

    /**
     * Registers the format and applies stored extra parameters before load, so the first request
     * carries them. If the id already has a view, that view is reused with its original position
     * and offsets and loaded again; one that a placement or custom data setter created has no
     * position yet and takes the requested one.
     */
    private fun createAdView(adUnitId: String, adFormat: CloudXAdFormat, position: String, xOffset: Double, yOffset: Double) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                // JS sends offsets as doubles in dp, and they are stored as floats.
                val offsetsDp = Pair(xOffset.toFloat(), yOffset.toFloat())
                // A non-null position is passed, so a missing view is created here with these
                // values.
                val adView = retrieveAdView(adUnitId, adFormat, position, offsetsDp)
                if (adView != null) {
                    if (adViewPositions[adUnitId].isNullOrEmpty()) {
                        adViewPositions[adUnitId] = position
                        adViewOffsetsDp[adUnitId] = offsetsDp
                    }
                    // Registering the format is what lets onHostDestroy find and destroy this
                    // view.
                    adViewAdFormats[adUnitId] = adFormat
                    applyPendingExtraParameters(adUnitId, adView)
                    // The view is loaded but not attached. It stays off screen until showAdView
                    // attaches it.
                    adView.load()
                    // showAdView posts a new runnable, so attaching happens after this one ends.
                    // The view already exists by then, so the request is not queued again.
                    if (adUnitIdsToShowAfterCreate.contains(adUnitId)) {
                        showAdView(adUnitId, adFormat)
                        adUnitIdsToShowAfterCreate.remove(adUnitId)
                    }
                }
            }
        })
    }

    /**
     * Passing "" as the position creates the view if it is missing, without attaching or loading
     * it. createAdView later fills in the real position.
     */
    private fun setAdViewPlacement(adUnitId: String, adFormat: CloudXAdFormat, placement: String?) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                val adView = retrieveAdView(adUnitId, adFormat, "", DEFAULT_AD_VIEW_OFFSET_DP) ?: return
                adView.setPlacement(placement)
            }
        })
    }

    /**
     * Same creation rule as setAdViewPlacement. The custom data is set on the view, whether new or
     * existing.
     */
    private fun setAdViewCustomData(adUnitId: String, adFormat: CloudXAdFormat, customData: String?) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                val adView = retrieveAdView(adUnitId, adFormat, "", DEFAULT_AD_VIEW_OFFSET_DP) ?: return
                adView.setCustomData(customData)
            }
        })
    }

    /**
     * With a view present, the parameters go straight to it. Otherwise they accumulate in the
     * per-id pending map, so several calls before createAdView are all applied at creation.
     */
    private fun setAdViewExtraParameters(adUnitId: String, adFormat: CloudXAdFormat, extraParameters: ReadableMap) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                val existingAdView = retrieveAdView(adUnitId, adFormat)
                if (existingAdView != null) {
                    CloudXExtraParameters.forEach(extraParameters, AdViewExtraParameterSetter(existingAdView))
                } else {
                    val pending = adViewExtraParameters.getOrPut(adUnitId) { ConcurrentHashMap() }
                    CloudXExtraParameters.forEach(extraParameters, PendingExtraParameterSetter(pending))
                }
            }
        })
    }

    private fun updateAdViewPosition(adUnitId: String, adFormat: CloudXAdFormat, position: String?, offsetsDp: Pair<Float, Float>?) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                // Lookup only, so updating an id with no view does nothing and stores nothing.
                val adView = retrieveAdView(adUnitId, adFormat) ?: return

                // A null position keeps the stored one. If none is stored either, the update is
                // dropped. A stored "" counts as set, so such a view keeps "" and is placed bottom
                // center.
                val resolvedPosition = position ?: adViewPositions[adUnitId] ?: return
                adViewPositions[adUnitId] = resolvedPosition
                // A null offset pair keeps the stored offsets, falling back to zero. For example,
                // updateBannerOffsets(id, 5.0, 0.0) keeps the position and stores (5, 0).
                val resolvedOffsets = offsetsDp ?: adViewOffsetsDp[adUnitId] ?: DEFAULT_AD_VIEW_OFFSET_DP
                adViewOffsetsDp[adUnitId] = resolvedOffsets

                // Stored values are applied now if the view is attached. Otherwise they wait for
                // the next positioning on show or load.
                positionAdView(adUnitId, adFormat)
            }
        })
    }

    /**
     * If no view exists yet, the id is queued, and createAdView shows it after its first load. A
     * detached view is attached and positioned first, then made visible with auto refresh started.
     */
    private fun showAdView(adUnitId: String, adFormat: CloudXAdFormat) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                val adView = retrieveAdView(adUnitId, adFormat)
                if (adView == null) {
                    adUnitIdsToShowAfterCreate.add(adUnitId)
                    return
                }

                // Only the first show attaches and positions the view. Later shows reuse the
                // current layout.
                if (adView.parent == null) {
                    maybeAttachToCurrentActivity(adView)
                    positionAdView(adUnitId, adFormat)
                }

                adView.visibility = View.VISIBLE
                adView.startAutoRefresh()
            }
        })
    }

    /**
     * Cancels a show queued before creation, then hides the view and stops refresh. The view stays
     * attached, and a later show only makes it visible again.
     */
    private fun hideAdView(adUnitId: String, adFormat: CloudXAdFormat) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                adUnitIdsToShowAfterCreate.remove(adUnitId)

                val adView = retrieveAdView(adUnitId, adFormat) ?: return

                // GONE also makes onAdLoaded stop refresh after each load while the view stays
                // hidden.
                adView.visibility = View.GONE
                adView.stopAutoRefresh()
            }
        })
    }

    /**
     * Detaches the view from its container and the container from the activity content, clears
     * listeners before destroy so no late events reach JS, then drops every per-id record.
     */
    private fun destroyAdView(adUnitId: String, adFormat: CloudXAdFormat) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                // Lookup only, so destroying an unknown id does nothing and leaves any pending
                // parameters or show request in place.
                retrieveAdView(adUnitId, adFormat)?.let { adView ->
                    val parent = adView.parent
                    // The parent is the RelativeLayout container added by
                    // maybeAttachToCurrentActivity. The container is removed from the activity
                    // content too, so no empty full-screen layout is left behind.
                    if (parent is ViewGroup) {
                        parent.removeView(adView)
                        (parent.parent as? ViewGroup)?.removeView(parent)
                    }

                    // Listeners are cleared before destroy, so late callbacks emit no events for a
                    // view that JS considers gone.
                    adView.setListener(null)
                    adView.setRevenueListener(null)
                    adView.destroy()

                    // Dropping every per-id record means a later createAdView starts from
                    // defaults, with no old position, offsets, parameters or show request.
                    adViews.remove(adUnitId)
                    adViewAdFormats.remove(adUnitId)
                    adViewPositions.remove(adUnitId)
                    adViewOffsetsDp.remove(adUnitId)
                    adViewExtraParameters.remove(adUnitId)
                    adUnitIdsToShowAfterCreate.remove(adUnitId)
                }
            }
        })
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and some color names. Anything
     * else throws IllegalArgumentException, which is logged, and the background stays unchanged. A
     * missing view is ignored.
     */
    private fun setAdViewBackgroundColor(adUnitId: String, adFormat: CloudXAdFormat, hexColorString: String) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                val adView = retrieveAdView(adUnitId, adFormat) ?: return
                try {
                    adView.setBackgroundColor(Color.parseColor(hexColorString))
                } catch (e: IllegalArgumentException) {
                    // Invalid color string: skip
                    Log.e(TAG, "setAdViewBackgroundColor: invalid color string \"$hexColorString\"", e)
                }
            }
        })
    }

    /**
     * Lookup only. Visibility is not changed, and a missing view is ignored.
     */
    private fun startAdViewAutoRefresh(adUnitId: String, adFormat: CloudXAdFormat) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                retrieveAdView(adUnitId, adFormat)?.startAutoRefresh()
            }
        })
    }

    /**
     * Lookup only. The view stays as it is, and a later load on a hidden view stops refresh again
     * anyway.
     */
    private fun stopAdViewAutoRefresh(adUnitId: String, adFormat: CloudXAdFormat) {
        reactApplicationContext.runOnUiQueueThread(object : Runnable {
            override fun run() {
                retrieveAdView(adUnitId, adFormat)?.stopAutoRefresh()
            }
        })
    }

    // Banner methods
    fun createBanner(adUnitId: String, position: String) {
        // A banner with zero offsets. The position string is matched case-insensitively when the
        // view is laid out.
        createAdView(adUnitId, CloudXAdFormat.BANNER, position, 0.0, 0.0)
    }

    fun createBannerWithOffsets(adUnitId: String, position: String, xOffset: Double, yOffset: Double) {
        // Offsets are in dp and are applied as margins or translation, depending on the position.
        createAdView(adUnitId, CloudXAdFormat.BANNER, position, xOffset, yOffset)
    }

    fun setBannerBackgroundColor(adUnitId: String, hexColorString: String) {
        setAdViewBackgroundColor(adUnitId, CloudXAdFormat.BANNER, hexColorString)
    }

    fun setBannerPlacement(adUnitId: String, placement: String?) {
        // May create the banner before createBanner, with an empty position that createBanner
        // later replaces.
        setAdViewPlacement(adUnitId, CloudXAdFormat.BANNER, placement)
    }

    fun setBannerCustomData(adUnitId: String, customData: String?) {
        setAdViewCustomData(adUnitId, CloudXAdFormat.BANNER, customData)
    }

    fun setBannerExtraParameters(adUnitId: String, extraParameters: ReadableMap) {
        setAdViewExtraParameters(adUnitId, CloudXAdFormat.BANNER, extraParameters)
    }

    fun updateBannerPosition(adUnitId: String, position: String) {
        // Changes only the position. Stored offsets are kept.
        updateAdViewPosition(adUnitId, CloudXAdFormat.BANNER, position, null)
    }

    fun updateBannerOffsets(adUnitId: String, xOffset: Double, yOffset: Double) {
        // Changes only the offsets. The stored position is kept, and nothing happens if no
        // position was ever stored.
        updateAdViewPosition(adUnitId, CloudXAdFormat.BANNER, null, Pair(xOffset.toFloat(), yOffset.toFloat()))
    }

    fun startBannerAutoRefresh(adUnitId: String) {
        startAdViewAutoRefresh(adUnitId, CloudXAdFormat.BANNER)
    }

    fun stopBannerAutoRefresh(adUnitId: String) {
        stopAdViewAutoRefresh(adUnitId, CloudXAdFormat.BANNER)
    }

    fun showBanner(adUnitId: String) {
        // Before createBanner, this only queues the request, which is honoured after the view's
        // first load.
        showAdView(adUnitId, CloudXAdFormat.BANNER)
    }

    fun hideBanner(adUnitId: String) {
        hideAdView(adUnitId, CloudXAdFormat.BANNER)
    }

    fun destroyBanner(adUnitId: String) {
        // Removes the view from the screen and clears every record for this id.
        destroyAdView(adUnitId, CloudXAdFormat.BANNER)
    }

    // MREC methods
    fun createMREC(adUnitId: String, position: String) {
        // MRECs take the same path as banners. Only the size and event names differ, both chosen
        // by format.
        createAdView(adUnitId, CloudXAdFormat.MREC, position, 0.0, 0.0)
    }

    fun createMRECWithOffsets(adUnitId: String, position: String, xOffset: Double, yOffset: Double) {
        // Same offset handling as banners, in dp.
        createAdView(adUnitId, CloudXAdFormat.MREC, position, xOffset, yOffset)
    }

    fun setMRECBackgroundColor(adUnitId: String, hexColorString: String) {
        setAdViewBackgroundColor(adUnitId, CloudXAdFormat.MREC, hexColorString)
    }

    fun setMRECPlacement(adUnitId: String, placement: String?) {
        // Same early-creation rule as setBannerPlacement.
        setAdViewPlacement(adUnitId, CloudXAdFormat.MREC, placement)
    }

    fun setMRECCustomData(adUnitId: String, customData: String?) {
        setAdViewCustomData(adUnitId, CloudXAdFormat.MREC, customData)
    }

    fun setMRECExtraParameters(adUnitId: String, extraParameters: ReadableMap) {
        setAdViewExtraParameters(adUnitId, CloudXAdFormat.MREC, extraParameters)
    }

    fun updateMRECPosition(adUnitId: String, position: String) {
        // Keeps the stored offsets, as updateBannerPosition does.
        updateAdViewPosition(adUnitId, CloudXAdFormat.MREC, position, null)
    }

    fun updateMRECOffsets(adUnitId: String, xOffset: Double, yOffset: Double) {
        // Keeps the stored position, as updateBannerOffsets does.
        updateAdViewPosition(adUnitId, CloudXAdFormat.MREC, null, Pair(xOffset.toFloat(), yOffset.toFloat()))
    }

    fun startMRECAutoRefresh(adUnitId: String) {
        startAdViewAutoRefresh(adUnitId, CloudXAdFormat.MREC)
    }

    fun stopMRECAutoRefresh(adUnitId: String) {
        stopAdViewAutoRefresh(adUnitId, CloudXAdFormat.MREC)
    }

    fun showMREC(adUnitId: String) {
        // Queued until createMREC if no view exists yet.
        showAdView(adUnitId, CloudXAdFormat.MREC)
    }

    fun hideMREC(adUnitId: String) {
        hideAdView(adUnitId, CloudXAdFormat.MREC)
    }

    fun destroyMREC(adUnitId: String) {
        // Same teardown as destroyBanner.
        destroyAdView(adUnitId, CloudXAdFormat.MREC)
    }
    // endregion
}
