/*
 * Drives CloudXModule the way JavaScript would, through a JsHost. It checks what reaches the
 * CloudX SDK's settings, revenue reports and views, and what events and promise values come back.
 * Calls go through call() or run(), which let the host run pending work before any assertion. Most
 * ad tests first initialize the SDK and resume the host with a Robolectric activity, because
 * showing needs an activity. Ad views are found as the first child of each wrapper the module adds
 * to the activity's content view.
 */
package com.melberex

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.renvedor.JsHost
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXRevenuePrecision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CloudXModuleTest {
    private val host = JsHost()
    private val module: CloudXModule = host.module("CloudX")
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Resolution may come from posted work, so the host is idled before the recorded promise is
     * returned.
     */
    private fun call(block: (Promise) -> Unit): JsHost.RecordingPromise =
        JsHost.RecordingPromise().also { block(it.promise); host.idle() }

    private fun run(block: () -> Unit) { block(); host.idle() }

    private fun initialize(appKey: String = "app-key") = call { module.initialize("1.0.0", appKey, it) }

    /**
     * Resuming the host hands the module this activity; tests that skip this step see their shows
     * fail.
     */
    private fun withActivity() = host.context.onHostResume(activity)

    /** The SDK views the module attached to the activity. */
    private fun adViews(): List<CloudXAdView> {
        // Children that are not wrappers holding an SDK view are skipped, so only the module's ad
        // views are listed.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).mapNotNull { (content.getChildAt(it) as? ViewGroup)?.getChildAt(0) as? CloudXAdView }
    }

    /**
     * Initializes, gives the module an activity, creates banner b with the given offsets and shows
     * it; exactly one ad view must result.
     */
    private fun bannerShownAt(position: String, x: Double = 0.0, y: Double = 0.0): CloudXAdView {
        initialize()
        withActivity()
        run { module.createBannerWithOffsets("b", position, x, y) }
        run { module.showBanner("b") }
        return adViews().single()
    }

    @Test
    fun initializeResolvesOrRejectsWithTheErrorName() {
        // A blank key is rejected with the error name as the code and leaves the SDK
        // uninitialized.
        val failed = initialize(appKey = " ")
        assertEquals("INVALID_APP_KEY", failed.rejectionCode)
        assertEquals(false, call { module.isInitialized(it) }.value)

        val done = initialize().value as ReadableMap
        assertTrue(done.getBoolean("success"))
        assertEquals("SDK initialized successfully", done.getString("message"))
        assertEquals(true, call { module.isInitialized(it) }.value)
        assertEquals(CloudX.getVersion(), call { module.getVersion(it) }.value)
        // The default Robolectric configuration is not a tablet; the sw600dp test below gets true.
        assertEquals(false, call { module.isTablet(it) }.value)
    }

    @Test
    fun targetingAndPrivacyReachTheSdk() {
        run {
            module.setMinLogLevel("Debug")
            module.setHashedUserID("hash")
            module.setUserKeyValue("age", "30")
            module.setAppKeyValue("level", "7")
            module.setHasUserConsent(true)
            // A null doNotSell reaches the settings as null rather than false.
            module.setDoNotSell(null)
        }
        val settings = CloudX.settings
        assertEquals(CloudXLogLevel.DEBUG, settings.logLevel)
        assertEquals("hash", settings.hashedUserId)
        assertEquals(mapOf("age" to "30"), settings.userKeyValues)
        assertEquals(mapOf("level" to "7"), settings.appKeyValues)
        assertEquals(true, settings.hasUserConsent)
        assertNull(settings.doNotSell)

        // One call empties both the user and the app key-value maps.
        run { module.clearAllKeyValues() }
        assertTrue(settings.userKeyValues.isEmpty() && settings.appKeyValues.isEmpty())
    }

    @Test
    fun logLevelNamesMapCaseInsensitivelyWithInfoAsFallback() {
        // Each name is set and read back in turn; loud is unknown and yields INFO, just as info
        // does.
        val levels = listOf("none", "ERROR", "Warn", "info", "debug", "VERBOSE", "loud").map { name ->
            run { module.setMinLogLevel(name) }
            CloudX.settings.logLevel
        }
        assertEquals(
            listOf(CloudXLogLevel.NONE, CloudXLogLevel.ERROR, CloudXLogLevel.WARN, CloudXLogLevel.INFO,
                CloudXLogLevel.DEBUG, CloudXLogLevel.VERBOSE, CloudXLogLevel.INFO),
            levels
        )
    }

    @Test
    fun reportRevenueDataResolvesTheSdkAnswerOrFalseForInvalidData() {
        initialize()
        val valid = JavaOnlyMap.of("platform", "AdMob", "revenue", 0.5, "adFormat", "BANNER")
        assertEquals(true, call { module.reportRevenueData(valid, it) }.value)

        // Without adFormat the data is invalid, and the promise resolves false rather than
        // rejecting.
        assertEquals(false, call { module.reportRevenueData(JavaOnlyMap.of("platform", "AdMob", "revenue", 0.5), it) }.value)
        // After a failed re-initialize with an empty key, even valid data resolves false.
        initialize(appKey = "")
        assertEquals(false, call { module.reportRevenueData(valid, it) }.value)
    }

    @Test
    fun revenueDataIsValidatedAndMapped() {
        initialize()
        // CloudX is reached statically, so its report list is cleared to start from zero.
        CloudX.revenueReports.clear()
        fun report(vararg entries: Any?) = call { module.reportRevenueData(JavaOnlyMap.of(*entries), it) }.value

        // Each of these four is invalid (blank platform, string revenue, infinite revenue, blank
        // format), and none is reported.
        assertEquals(false, report("platform", " ", "revenue", 1.0, "adFormat", "BANNER"))
        assertEquals(false, report("platform", "GAM", "revenue", "1", "adFormat", "BANNER"))
        assertEquals(false, report("platform", "GAM", "revenue", Double.POSITIVE_INFINITY, "adFormat", "BANNER"))
        assertEquals(false, report("platform", "GAM", "revenue", 1.0, "adFormat", " "))
        assertTrue(CloudX.revenueReports.isEmpty())

        // The platform is trimmed and matched to AdMob, precision EXACT is kept, and the blank
        // networkName is left out.
        report("platform", " admob ", "revenue", 1.0, "adFormat", "BANNER", "precision", "EXACT", "networkName", " ")
        // inmobi becomes InMobi, but " exact" with a leading space maps to no precision.
        report("platform", "inmobi", "revenue", 1.0, "adFormat", "MREC", "precision", " exact")
        // An unknown platform keeps its given name, and publisher_defined matches
        // PUBLISHER_DEFINED regardless of case.
        report("platform", "MyNet", "revenue", 1.0, "adFormat", "MREC", "precision", "publisher_defined", "countryCode", "DE")
        val reports = CloudX.revenueReports
        assertEquals(listOf("AdMob", "InMobi", "MyNet"), reports.map { it.platform.name })
        assertEquals(listOf(CloudXRevenuePrecision.EXACT, null, CloudXRevenuePrecision.PUBLISHER_DEFINED), reports.map { it.details["precision"] })
        assertNull(reports[0].details["networkName"])
        assertEquals("DE", reports[2].details["countryCode"])
    }

    @Test
    fun arbiterResolvesTheWinningBidOrNone() {
        // The LEVELPLAY bid at 2.0 is expected to beat the PubMatic bid at 1.0, and its
        // networkName becomes platformName.
        val bids = JavaOnlyArray.of(
            JavaOnlyMap.of("platform", "pubmatic", "price", 1.0, "partnerName", "pm", "extras", JavaOnlyMap.of("deal", "d1")),
            JavaOnlyMap.of("platform", "LEVELPLAY", "networkName", "ironSource", "revenue", 2.0, "precision", "exact"),
        )
        val result = call { module.arbiter(JavaOnlyMap.of("bids", bids), it) }.value as ReadableMap
        assertEquals("LEVELPLAY", result.getString("platform"))
        assertEquals("ironSource", result.getString("platformName"))

        // A list holding no valid bid map yields the NONE result, with an empty id and no bidId.
        val none = call { module.arbiter(JavaOnlyMap.of("bids", JavaOnlyArray.of("bid")), it) }.value as ReadableMap
        assertEquals("NONE", none.getString("platform"))
        assertEquals("", none.getString("id"))
        assertNull(none.getString("bidId"))
    }

    @Test
    fun arbiterBidsAreConvertedPerPlatform() {
        // Runs the arbiter on one bid and returns the result map, or null when no bid was
        // accepted.
        fun winner(vararg bid: Any?): Map<String, Any?>? {
            val result = call { module.arbiter(JavaOnlyMap.of("bids", JavaOnlyArray.of(JavaOnlyMap.of(*bid))), it) }.value as ReadableMap
            return result.toHashMap().takeIf { it["platform"] != "NONE" }
        }
        // Only the string adValue k is expected among the extras; the numeric n is not.
        val ad = JavaOnlyMap.of("adUnitId", "u", "adFormat", "app_open", "networkName", "net", "adValues", JavaOnlyMap.of("k", "v", "n", 1.0))
        assertEquals(mapOf("k" to "v"), (winner("platform", "cloudx", "ad", ad)!!["extras"] as ReadableMap).toHashMap())
        // The format must be written app_open; appOpen is refused.
        assertNull(winner("platform", "CLOUDX", "ad", JavaOnlyMap.of("adUnitId", "u", "adFormat", "appOpen", "networkName", "net")))
        // A CLOUDX bid needs its ad map.
        assertNull(winner("platform", "CLOUDX"))
        // LEVELPLAY needs a precision, which the earlier bid had as exact.
        assertNull(winner("platform", "LEVELPLAY", "networkName", "n", "revenue", 1.0))
        assertNull(winner("platform", "PUBMATIC"))
        // PubMatic needs a price, and a blank partnerName falls back to PubMatic as platformName.
        assertEquals("PubMatic", winner("platform", "PUBMATIC", "price", 1.0, "partnerName", " ")!!["platformName"])
        // CUSTOM needs some precision, even an unknown one such as x.
        assertEquals("Custom", winner("platform", "CUSTOM", "platformName", "Custom", "revenuePerImpressionUSD", 1.0, "precision", "x")!!["platformName"])
        assertNull(winner("platform", "CUSTOM", "platformName", "Custom", "revenuePerImpressionUSD", 1.0))
        // ADMOB and GAM take the lowercase platform as their name unless a non-blank networkName
        // is given, and both need a non-blank adUnitId.
        assertEquals("admob", winner("platform", "ADMOB", "adUnitId", "a")!!["platformName"])
        assertEquals("gam", winner("platform", "GAM", "adUnitId", "g", "networkName", " ")!!["platformName"])
        assertEquals("mine", winner("platform", "GAM", "adUnitId", "g", "networkName", "mine")!!["platformName"])
        assertNull(winner("platform", "ADMOB", "adUnitId", " "))
        // APPLOVIN and a bid with no platform are not accepted.
        assertNull(winner("platform", "APPLOVIN"))
        assertNull(winner("price", 1.0))
    }

    @Test
    fun bannersAndMrecsLoadShowAndReportToJs() {
        initialize()
        withActivity()
        run {
            // Extra parameters set before the banner exists are applied when it is created.
            module.setBannerExtraParameters("b", JavaOnlyMap.of("tier", "gold"))
            // The y offset of 10 becomes a margin; after the position moves to the bottom, the
            // bottom margin keeps it.
            module.createBannerWithOffsets("b", "TOP_CENTER", 0.0, 10.0)
            module.setBannerPlacement("b", "home")
            module.setBannerCustomData("b", "data")
            module.setBannerBackgroundColor("b", "#FF0000")
            module.createMREC("m", "CENTERED")
            module.showBanner("b")
            module.showMREC("m")
        }
        val loaded = host.events("OnBannerAdLoadedEvent").single()
        assertEquals("b", loaded.getString("adUnitId"))
        assertEquals("BANNER", loaded.getString("adFormat"))
        assertEquals("gold", loaded.getMap("adValues")!!.getString("tier"))
        assertEquals(1, host.events("OnBannerAdRevenuePaid").size)
        assertEquals("MREC", host.events("OnMRecAdLoadedEvent").single().getString("adFormat"))
        assertEquals(1, host.events("OnMRecAdRevenuePaid").size)

        val (banner, mrec) = adViews()
        assertEquals("home", banner.placement)
        assertEquals("data", banner.customData)
        assertEquals(mapOf("tier" to "gold"), banner.extraParameters)
        // #FF0000 is read as opaque red, 0xFFFF0000 in ARGB.
        assertEquals(0xFFFF0000.toInt(), (banner.background as android.graphics.drawable.ColorDrawable).color)
        assertTrue(banner.isAutoRefreshEnabled && mrec.isAutoRefreshEnabled)

        run { module.stopBannerAutoRefresh("b") }
        assertFalse(banner.isAutoRefreshEnabled)
        run { module.startBannerAutoRefresh("b") }
        assertTrue(banner.isAutoRefreshEnabled)
        // Hiding an MREC both sets it to GONE and stops its refresh.
        run { module.hideMREC("m") }
        assertEquals(View.GONE, mrec.visibility)
        assertFalse(mrec.isAutoRefreshEnabled)
        run { module.updateBannerPosition("b", "BOTTOM_LEFT") }
        assertEquals(Gravity.BOTTOM or Gravity.START, (banner.parent as RelativeLayout).gravity)
        assertEquals(10, (banner.layoutParams as RelativeLayout.LayoutParams).bottomMargin)
        // New offsets keep the current gravity, and the x offset of 5 becomes the start margin.
        run { module.updateBannerOffsets("b", 5.0, 0.0) }
        assertEquals(Gravity.BOTTOM or Gravity.START, (banner.parent as RelativeLayout).gravity)
        assertEquals(5, (banner.layoutParams as RelativeLayout.LayoutParams).marginStart)

        run {
            module.destroyBanner("b")
            module.destroyMREC("m")
        }
        assertTrue(banner.isDestroyed && mrec.isDestroyed)
        // Destroying also removes the view from its wrapper.
        assertNull(banner.parent)
    }

    @Test
    fun extraParametersAndShowRequestedBeforeCreateAreHeldForTheView() {
        initialize()
        withActivity()
        run {
            // The blank key " " is not kept, while nested maps and lists holding nulls pass
            // through.
            module.setBannerExtraParameters("b", JavaOnlyMap.of("nested", JavaOnlyMap.of("list", JavaOnlyArray.of(1.0, "x", null)), "gone", "soon", " ", "blank"))
            // A second set merges into the first: gone, set to null, is removed and flag is added.
            module.setBannerExtraParameters("b", JavaOnlyMap.of("gone", null, "flag", true))
            module.showBanner("b")
        }
        // Nothing is shown while the banner is not yet created; the show request is held.
        assertTrue(adViews().isEmpty())

        run {
            module.setBannerPlacement("b", "home")
            // Creating the banner applies the held placement, extra parameters and show request at
            // once.
            module.createBannerWithOffsets("b", "TOP_LEFT", 0.0, 10.0)
        }
        val banner = adViews().single()
        assertEquals("home", banner.placement)
        assertEquals(Gravity.TOP or Gravity.START, (banner.parent as RelativeLayout).gravity)
        assertEquals(10, (banner.layoutParams as RelativeLayout.LayoutParams).topMargin)
        assertEquals(mapOf("nested" to mapOf("list" to listOf(1.0, "x", null)), "flag" to true), banner.extraParameters)
        assertEquals(View.VISIBLE, banner.visibility)

        // On a live view, a null value removes that key.
        run { module.setBannerExtraParameters("b", JavaOnlyMap.of("flag", null)) }
        assertEquals(setOf("nested"), banner.extraParameters.keys)
    }

    @Test
    fun hideCancelsAShowRequestedBeforeCreate() {
        initialize()
        withActivity()
        run {
            // The hide between show and create drops the pending show, so no view appears.
            module.showMREC("m")
            module.hideMREC("m")
            module.createMREC("m", "CENTERED")
        }
        assertTrue(adViews().isEmpty())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun adViewsArePlacedByGravityMarginsAndTranslation() {
        val banner = bannerShownAt("TOP_LEFT", 10.0, 20.0)
        val params = banner.layoutParams as RelativeLayout.LayoutParams
        assertEquals(Gravity.TOP or Gravity.START, (banner.parent as RelativeLayout).gravity)
        assertEquals(listOf(640, 100), listOf(params.width, params.height))
        assertEquals(listOf(20, 0, 40, 0), listOf(params.marginStart, params.marginEnd, params.topMargin, params.bottomMargin))
        assertEquals(listOf(0f, 0f), listOf(banner.translationX, banner.translationY))

        // Lowercase centered is accepted; when centred on both axes, the offsets move from margins
        // to translationX and translationY.
        run { module.updateBannerPosition("b", "centered") }
        assertEquals(Gravity.CENTER, (banner.parent as RelativeLayout).gravity)
        assertEquals(listOf(0, 0, 0, 0), listOf(params.marginStart, params.marginEnd, params.topMargin, params.bottomMargin))
        assertEquals(listOf(20f, 40f), listOf(banner.translationX, banner.translationY))

        // When right-aligned and vertically centred, x stays a margin on the end side and y stays
        // a translation.
        run { module.updateBannerPosition("b", "CENTER_RIGHT") }
        assertEquals(Gravity.CENTER_VERTICAL or Gravity.END, (banner.parent as RelativeLayout).gravity)
        assertEquals(listOf(20, 0f, 40f), listOf(params.marginEnd, banner.translationX, banner.translationY))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletsGetLeaderboardBannersAndMrecsKeepTheirSize() {
        // An unknown position falls back to bottom centre, and on sw600dp the banner is 728 by 90.
        val banner = bannerShownAt("nowhere")
        assertEquals(listOf(728, 90), listOf(banner.layoutParams.width, banner.layoutParams.height))
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (banner.parent as RelativeLayout).gravity)
        assertEquals(true, call { module.isTablet(it) }.value)

        run { module.createMREC("m", "TOP_RIGHT"); module.showMREC("m") }
        val mrec = adViews().last()
        // An MREC keeps its 300 by 250 size on a tablet.
        assertEquals(listOf(300, 250), listOf(mrec.layoutParams.width, mrec.layoutParams.height))
    }

    @Test
    fun rotationRepositionsAdViews() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The accelerometer is added before any ad is shown; the event below reaches the listeners
        // registered with the sensor manager.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensorManager).addSensor(it) }
        val banner = bannerShownAt("TOP_CENTER", 10.0, 0.0)
        // A wrong translation set by hand must be replaced when the module repositions the view.
        banner.translationX = 99f

        val windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        shadowOf(windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(9.8f, 0f, 0f)).build())

        // After the rotation and the sensor event, the TOP_CENTER offset of 10 is applied again as
        // translationX.
        assertEquals(10f, banner.translationX)
    }

    @Test
    fun interstitialsLoadShowAndReportToJs() {
        initialize()
        withActivity()
        run {
            module.setInterstitialExtraParameters("i", JavaOnlyMap.of("floor", 2.0))
            module.loadInterstitial("i")
        }
        // isInterstitialReady resolves true after a load and false once the ad has been shown.
        assertEquals(true, call { module.isInterstitialReady("i", it) }.value)
        run { module.showInterstitial("i", "level_end", null) }

        assertEquals(
            listOf("OnInterstitialLoadedEvent", "OnInterstitialDisplayedEvent", "OnInterstitialAdRevenuePaid", "OnInterstitialHiddenEvent"),
            host.eventNames()
        )
        // The numeric extra parameter 2.0 arrives in adValues as the string "2.0".
        assertEquals("2.0", host.events("OnInterstitialLoadedEvent").single().getMap("adValues")!!.getString("floor"))
        assertEquals("level_end", host.events("OnInterstitialDisplayedEvent").single().getString("placement"))
        assertEquals(false, call { module.isInterstitialReady("i", it) }.value)

        // A second show without reloading fails with code 301.
        run { module.showInterstitial("i", null, null) }
        assertEquals(301, host.events("OnInterstitialDisplayFailedEvent").single().getInt("code"))
        // Destroying and then loading produces a second loaded event.
        run { module.destroyInterstitial("i"); module.loadInterstitial("i") }
        assertEquals(2, host.events("OnInterstitialLoadedEvent").size)
    }

    @Test
    fun showWithoutAnActivitySendsDisplayFailed() {
        initialize()
        // There is no withActivity call here, so the show has no activity and fails with code -1;
        // the loaded ad stays ready.
        run {
            module.loadInterstitial("i")
            module.showInterstitial("i", null, null)
        }
        val failed = host.events("OnInterstitialDisplayFailedEvent").single()
        assertEquals(listOf("i", "No activity available to show the ad from"), listOf(failed.getString("adUnitId"), failed.getString("message")))
        assertEquals(-1, failed.getInt("code"))
        assertEquals(true, call { module.isInterstitialReady("i", it) }.value)
    }

    @Test
    fun loadBeforeInitializeFails() {
        // An empty key leaves the SDK uninitialized, so loading fails with code 102.
        initialize(appKey = "")
        run { module.loadRewarded("r") }
        val failed = host.events("OnRewardedAdLoadFailedEvent").single()
        assertEquals("r", failed.getString("adUnitId"))
        assertEquals(102, failed.getInt("code"))
    }

    @Test
    fun appOpenAdsLoadShowAndReportToJs() {
        initialize()
        withActivity()
        run {
            module.setAppOpenExtraParameters("a", JavaOnlyMap.of("slot", "launch"))
            module.loadAppOpen("a")
        }
        assertEquals(true, call { module.isAppOpenReady("a", it) }.value)
        run { module.showAppOpen("a", null, null) }

        assertEquals(
            listOf("OnAppOpenLoadedEvent", "OnAppOpenDisplayedEvent", "OnAppOpenAdRevenuePaid", "OnAppOpenHiddenEvent"),
            host.eventNames()
        )
        assertEquals("launch", host.events("OnAppOpenHiddenEvent").single().getMap("adValues")!!.getString("slot"))
        // After a destroy, a show fails, and the failure event names the APP_OPEN format.
        run { module.destroyAppOpen("a"); module.showAppOpen("a", null, null) }
        assertEquals("APP_OPEN", host.events("OnAppOpenDisplayFailedEvent").single().getString("adFormat"))
    }

    @Test
    fun rewardedAdsLoadShowRewardAndReportToJs() {
        initialize()
        withActivity()
        run {
            module.setRewardedExtraParameters("r", JavaOnlyMap.of("user", "u1"))
            module.loadRewarded("r")
        }
        assertEquals(true, call { module.isRewardedReady("r", it) }.value)
        run { module.showRewarded("r", "shop", "c") }

        // The reward event comes after the revenue event and before the hidden event.
        assertEquals(
            listOf("OnRewardedAdLoadedEvent", "OnRewardedAdDisplayedEvent", "OnRewardedAdRevenuePaid",
                "OnRewardedAdReceivedRewardEvent", "OnRewardedAdHiddenEvent"),
            host.eventNames()
        )
        val reward = host.events("OnRewardedAdReceivedRewardEvent").single()
        assertEquals("reward", reward.getString("rewardLabel"))
        assertEquals(1, reward.getInt("rewardAmount"))
        assertEquals("u1", reward.getMap("adValues")!!.getString("user"))
        run { module.destroyRewarded("r") }
        assertEquals(false, call { module.isRewardedReady("r", it) }.value)
    }

    @Test
    fun constantsNameTheEventsSentToJs() {
        val constants = module.constants!!
        // Each of the 34 constants is named after a public static field of CloudXAdEvents and
        // holds that field's value.
        assertEquals(34, constants.size)
        constants.forEach { (key, value) -> assertEquals(key, CloudXAdEvents::class.java.getField(key).get(null), value) }
    }

    @Test
    fun hostDestroyTearsDownEveryAd() {
        initialize()
        withActivity()
        run {
            module.createBanner("b", "TOP_CENTER")
            module.showBanner("b")
            module.loadInterstitial("i")
            module.loadAppOpen("a")
            module.loadRewarded("r")
        }
        val banner = adViews().single()
        // Destroying the host destroys the shown banner and drops every loaded fullscreen ad.
        run { host.context.onHostDestroy() }

        assertTrue(banner.isDestroyed)
        assertNull(banner.parent)
        assertEquals(false, call { module.isInterstitialReady("i", it) }.value)
        assertEquals(false, call { module.isAppOpenReady("a", it) }.value)
        assertEquals(false, call { module.isRewardedReady("r", it) }.value)
    }
}
