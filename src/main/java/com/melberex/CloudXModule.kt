/*
 * Exposes the CloudX ad SDK to JavaScript as the native module generated from NativeCloudXSpec.
 * Every bridge method passes its arguments unchanged to a single CloudXModuleImpl instance, which
 * is created along with the module and holds the logic. This class only adds the overrides and the
 * @ReactMethod annotations. The calls cover SDK setup and privacy, banner and MREC placement by ad
 * unit id, and interstitial, app open and rewarded ads handled by ad unit id.
 */
package com.melberex

import com.facebook.fbreact.specs.NativeCloudXSpec
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule

/**
 * The module name comes from CloudXModuleImpl, and getName returns the same constant, so the
 * registered name and the reported name cannot drift apart.
 */
@ReactModule(name = CloudXModuleImpl.MODULE_NAME)
class CloudXModule(reactContext: ReactApplicationContext) : NativeCloudXSpec(reactContext) {
  /**
   * This is the only delegate for every call below. Because one instance serves all calls,
   * whatever it keeps between calls lasts as long as this module does.
   */
  private val impl = CloudXModuleImpl(reactContext)

  override fun getName(): String = CloudXModuleImpl.MODULE_NAME

  /**
   * Methods that take a Promise answer asynchronously; the promise is passed through, and settling
   * it is up to the delegate.
   */
  @ReactMethod
  override fun isInitialized(promise: Promise) = impl.isInitialized(promise)

  /**
   * pluginVersion and appKey are forwarded as given, with no check on this side.
   */
  @ReactMethod
  override fun initialize(pluginVersion: String, appKey: String, promise: Promise) = impl.initialize(pluginVersion, appKey, promise)

  @ReactMethod
  override fun isTablet(promise: Promise) = impl.isTablet(promise)

  @ReactMethod
  override fun getVersion(promise: Promise) = impl.getVersion(promise)

  /**
   * No promise is taken here, so JavaScript gets no result or error back from this call through
   * the bridge.
   */
  @ReactMethod
  override fun setMinLogLevel(level: String) = impl.setMinLogLevel(level)

  @ReactMethod
  override fun setVisualDebuggingEnabled(enabled: Boolean) = impl.setVisualDebuggingEnabled(enabled)

  @ReactMethod
  override fun setHashedUserID(hashedUserID: String) = impl.setHashedUserID(hashedUserID)

  @ReactMethod
  override fun setUserKeyValue(key: String, value: String) = impl.setUserKeyValue(key, value)

  @ReactMethod
  override fun setAppKeyValue(key: String, value: String) = impl.setAppKeyValue(key, value)

  @ReactMethod
  override fun clearAllKeyValues() = impl.clearAllKeyValues()

  /**
   * The consent flags are nullable Booleans, so JavaScript can pass null as well as true or false;
   * the value reaches the delegate unchanged.
   */
  @ReactMethod
  override fun setHasUserConsent(hasUserConsent: Boolean?) = impl.setHasUserConsent(hasUserConsent)

  @ReactMethod
  override fun setDoNotSell(isDoNotSell: Boolean?) = impl.setDoNotSell(isDoNotSell)

  /**
   * The revenue data goes through as the raw ReadableMap; any conversion happens in the delegate.
   */
  @ReactMethod
  override fun reportRevenueData(data: ReadableMap, promise: Promise) = impl.reportRevenueData(data, promise)

  @ReactMethod
  override fun arbiter(configuration: ReadableMap, promise: Promise) = impl.arbiter(configuration, promise)

  /**
   * Every later banner call identifies this banner by the same adUnitId string that is given here.
   */
  @ReactMethod
  override fun createBanner(adUnitId: String, position: String) = impl.createBanner(adUnitId, position)

  /**
   * The offsets arrive as Double because JavaScript numbers cross the bridge as doubles.
   */
  @ReactMethod
  override fun createBannerWithOffsets(
    adUnitId: String,
    position: String,
    xOffset: Double,
    yOffset: Double
  ) = impl.createBannerWithOffsets(adUnitId, position, xOffset, yOffset)

  @ReactMethod
  override fun setBannerBackgroundColor(adUnitId: String, hexColorString: String) =
    impl.setBannerBackgroundColor(adUnitId, hexColorString)

  @ReactMethod
  override fun setBannerPlacement(adUnitId: String, placement: String?) =
    impl.setBannerPlacement(adUnitId, placement)

  @ReactMethod
  override fun setBannerCustomData(adUnitId: String, customData: String?) =
    impl.setBannerCustomData(adUnitId, customData)

  /**
   * The ad view component takes an array of key/value entries, but banners and the other ads here
   * receive extra parameters as a plain ReadableMap.
   */
  @ReactMethod
  override fun setBannerExtraParameters(adUnitId: String, extraParameters: ReadableMap) =
    impl.setBannerExtraParameters(adUnitId, extraParameters)

  @ReactMethod
  override fun updateBannerPosition(adUnitId: String, position: String) =
    impl.updateBannerPosition(adUnitId, position)

  @ReactMethod
  override fun updateBannerOffsets(adUnitId: String, xOffset: Double, yOffset: Double) =
    impl.updateBannerOffsets(adUnitId, xOffset, yOffset)

  @ReactMethod
  override fun startBannerAutoRefresh(adUnitId: String) = impl.startBannerAutoRefresh(adUnitId)

  @ReactMethod
  override fun stopBannerAutoRefresh(adUnitId: String) = impl.stopBannerAutoRefresh(adUnitId)

  @ReactMethod
  override fun showBanner(adUnitId: String) = impl.showBanner(adUnitId)

  @ReactMethod
  override fun hideBanner(adUnitId: String) = impl.hideBanner(adUnitId)

  @ReactMethod
  override fun destroyBanner(adUnitId: String) = impl.destroyBanner(adUnitId)

  /**
   * The MREC methods mirror the banner set one for one and are keyed by adUnitId in the same way.
   */
  @ReactMethod
  override fun createMREC(
    adUnitId: String,
    position: String
  ) = impl.createMREC(adUnitId, position)

  @ReactMethod
  override fun createMRECWithOffsets(
    adUnitId: String,
    position: String,
    xOffset: Double,
    yOffset: Double
  ) = impl.createMRECWithOffsets(adUnitId, position, xOffset, yOffset)

  @ReactMethod
  override fun setMRECPlacement(adUnitId: String, placement: String?) =
    impl.setMRECPlacement(adUnitId, placement)

  @ReactMethod
  override fun setMRECCustomData(adUnitId: String, customData: String?) =
    impl.setMRECCustomData(adUnitId, customData)

  @ReactMethod
  override fun setMRECExtraParameters(adUnitId: String, extraParameters: ReadableMap) =
    impl.setMRECExtraParameters(adUnitId, extraParameters)

  @ReactMethod
  override fun updateMRECPosition(adUnitId: String, position: String) =
    impl.updateMRECPosition(adUnitId, position)

  @ReactMethod
  override fun updateMRECOffsets(adUnitId: String, xOffset: Double, yOffset: Double) =
    impl.updateMRECOffsets(adUnitId, xOffset, yOffset)

  @ReactMethod
  override fun startMRECAutoRefresh(adUnitId: String) = impl.startMRECAutoRefresh(adUnitId)

  @ReactMethod
  override fun stopMRECAutoRefresh(adUnitId: String) = impl.stopMRECAutoRefresh(adUnitId)

  @ReactMethod
  override fun showMREC(adUnitId: String) = impl.showMREC(adUnitId)

  @ReactMethod
  override fun hideMREC(adUnitId: String) = impl.hideMREC(adUnitId)

  @ReactMethod
  override fun destroyMREC(adUnitId: String) = impl.destroyMREC(adUnitId)

  @ReactMethod
  override fun setMRECBackgroundColor(adUnitId: String, hexColorString: String) =
    impl.setMRECBackgroundColor(adUnitId, hexColorString)

  /**
   * Interstitial, app open and rewarded ads each expose load, extra parameters, a ready check that
   * uses a promise, show and destroy, all keyed by adUnitId. Placement and custom data are passed
   * with the show call instead of through separate setters.
   */
  @ReactMethod
  override fun loadInterstitial(adUnitId: String) = impl.loadInterstitial(adUnitId)

  @ReactMethod
  override fun setInterstitialExtraParameters(adUnitId: String, extraParameters: ReadableMap) =
    impl.setInterstitialExtraParameters(adUnitId, extraParameters)

  @ReactMethod
  override fun isInterstitialReady(adUnitId: String, promise: Promise) =
    impl.isInterstitialReady(adUnitId, promise)

  @ReactMethod
  override fun showInterstitial(adUnitId: String, placement: String?, customData: String?) =
    impl.showInterstitial(adUnitId, placement, customData)

  @ReactMethod
  override fun destroyInterstitial(adUnitId: String) = impl.destroyInterstitial(adUnitId)

  @ReactMethod
  override fun loadAppOpen(adUnitId: String) = impl.loadAppOpen(adUnitId)

  @ReactMethod
  override fun setAppOpenExtraParameters(adUnitId: String, extraParameters: ReadableMap) =
    impl.setAppOpenExtraParameters(adUnitId, extraParameters)

  @ReactMethod
  override fun isAppOpenReady(adUnitId: String, promise: Promise) =
    impl.isAppOpenReady(adUnitId, promise)

  @ReactMethod
  override fun showAppOpen(adUnitId: String, placement: String?, customData: String?) =
    impl.showAppOpen(adUnitId, placement, customData)

  @ReactMethod
  override fun destroyAppOpen(adUnitId: String) = impl.destroyAppOpen(adUnitId)

  @ReactMethod
  override fun loadRewarded(adUnitId: String) = impl.loadRewarded(adUnitId)

  @ReactMethod
  override fun setRewardedExtraParameters(adUnitId: String, extraParameters: ReadableMap) =
    impl.setRewardedExtraParameters(adUnitId, extraParameters)

  @ReactMethod
  override fun isRewardedReady(adUnitId: String, promise: Promise) =
    impl.isRewardedReady(adUnitId, promise)

  @ReactMethod
  override fun showRewarded(adUnitId: String, placement: String?, customData: String?) =
    impl.showRewarded(adUnitId, placement, customData)

  @ReactMethod
  override fun destroyRewarded(adUnitId: String) = impl.destroyRewarded(adUnitId)

  /**
   * The constants come from the delegate's getConstants and are exported to JavaScript through the
   * typed spec hook.
   */
  override fun getTypedExportedConstants(): Map<String, Any?> =
    impl.getConstants()

  /** Required by NativeEventEmitter on the JS side; no-op. */
  @ReactMethod
  override fun addListener(eventName: String) {}

  /** Required by NativeEventEmitter on the JS side; no-op. */
  @ReactMethod
  override fun removeListeners(count: Double) {}
}
