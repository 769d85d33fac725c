/*
 * Abstract React Native module base, registered under the name CloudX, whose @ReactMethod methods
 * a subclass implements so that JavaScript can call them. The subclass supplies its constants
 * through getTypedExportedConstants. getConstants returns that map unchanged, but in debug or
 * internal builds it first checks that the map's keys are exactly the 34 event names listed there,
 * and throws IllegalStateException otherwise. Methods that report a result take a Promise, because
 * @ReactMethod methods return void. Most ad methods name their target ad by an adUnitId string.
 */
package com.facebook.fbreact.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeCloudXSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * React Native looks the module up by the string getName returns, so JavaScript callers depend
   * on this exact value.
   */
  public static final String NAME = "CloudX";

  public NativeCloudXSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  // In debug and internal builds, verifies that the exported constants match the ones the spec declares.
  @Override
  public final @Nullable Map<String, Object> getConstants() {
    // The subclass map is fetched on every call, and the checks below only read its key set.
    Map<String, Object> constants = getTypedExportedConstants();
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      // The set is rebuilt on each call because the second check removes entries from it.
      Set<String> requiredConstants = new HashSet<>(Arrays.asList(
          "ON_APPOPEN_AD_REVENUE_PAID",
          "ON_APPOPEN_CLICKED_EVENT",
          "ON_APPOPEN_DISPLAYED_EVENT",
          "ON_APPOPEN_DISPLAY_FAILED_EVENT",
          "ON_APPOPEN_HIDDEN_EVENT",
          "ON_APPOPEN_LOADED_EVENT",
          "ON_APPOPEN_LOAD_FAILED_EVENT",
          "ON_BANNER_AD_CLICKED_EVENT",
          "ON_BANNER_AD_COLLAPSED_EVENT",
          "ON_BANNER_AD_EXPANDED_EVENT",
          "ON_BANNER_AD_LOADED_EVENT",
          "ON_BANNER_AD_LOAD_FAILED_EVENT",
          "ON_BANNER_AD_REVENUE_PAID",
          "ON_INTERSTITIAL_AD_REVENUE_PAID",
          "ON_INTERSTITIAL_CLICKED_EVENT",
          "ON_INTERSTITIAL_DISPLAYED_EVENT",
          "ON_INTERSTITIAL_DISPLAY_FAILED_EVENT",
          "ON_INTERSTITIAL_HIDDEN_EVENT",
          "ON_INTERSTITIAL_LOADED_EVENT",
          "ON_INTERSTITIAL_LOAD_FAILED_EVENT",
          "ON_MREC_AD_CLICKED_EVENT",
          "ON_MREC_AD_COLLAPSED_EVENT",
          "ON_MREC_AD_EXPANDED_EVENT",
          "ON_MREC_AD_LOADED_EVENT",
          "ON_MREC_AD_LOAD_FAILED_EVENT",
          "ON_MREC_AD_REVENUE_PAID",
          "ON_REWARDED_AD_CLICKED_EVENT",
          "ON_REWARDED_AD_DISPLAYED_EVENT",
          "ON_REWARDED_AD_DISPLAY_FAILED_EVENT",
          "ON_REWARDED_AD_HIDDEN_EVENT",
          "ON_REWARDED_AD_LOADED_EVENT",
          "ON_REWARDED_AD_LOAD_FAILED_EVENT",
          "ON_REWARDED_AD_RECEIVED_REWARD_EVENT",
          "ON_REWARDED_AD_REVENUE_PAID"
      ));
      // The optional set is empty, so every exported key has to appear in the required list.
      Set<String> optionalConstants = new HashSet<>();
      // The keys are copied, so removing names here leaves the subclass map untouched; a map
      // holding all 34 names plus "FOO" leaves {"FOO"} and throws.
      Set<String> undeclaredConstants = new HashSet<>(constants.keySet());
      undeclaredConstants.removeAll(requiredConstants);
      undeclaredConstants.removeAll(optionalConstants);
      if (!undeclaredConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", undeclaredConstants));
      }
      // This check runs second, so a map that has extra keys and also lacks some reports only the
      // extra ones; a map that lacks only ON_MREC_AD_REVENUE_PAID throws naming that key.
      requiredConstants.removeAll(constants.keySet());
      if (!requiredConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", requiredConstants));
      }
    }
    return constants;
  }

  /**
   * In debug or internal builds the returned keys must match the required list exactly, or
   * getConstants throws.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  /**
   * The outcome goes back through the promise and is not returned, so JavaScript receives it
   * asynchronously.
   */
  @ReactMethod
  public abstract void initialize(String appKey, String userId, Promise promise);

  @ReactMethod
  public abstract void isInitialized(Promise promise);

  @ReactMethod
  public abstract void getVersion(Promise promise);

  @ReactMethod
  public abstract void setAppKeyValue(String key, String value);

  @ReactMethod
  public abstract void setUserKeyValue(String key, String value);

  @ReactMethod
  public abstract void setHashedUserID(String hashedUserID);

  @ReactMethod
  public abstract void clearAllKeyValues();

  @ReactMethod
  public abstract void setMinLogLevel(String level);

  /**
   * A nullable Boolean lets JavaScript pass null as a third state, distinct from true and false.
   */
  @ReactMethod
  public abstract void setHasUserConsent(@Nullable Boolean hasConsent);

  @ReactMethod
  public abstract void setDoNotSell(@Nullable Boolean doNotSell);

  @ReactMethod
  public abstract void setVisualDebuggingEnabled(boolean enabled);

  @ReactMethod
  public abstract void reportRevenueData(ReadableMap data, Promise promise);

  @ReactMethod
  public abstract void arbiter(ReadableMap bidInfo, Promise promise);

  @ReactMethod
  public abstract void isTablet(Promise promise);

  /**
   * Together with removeListeners, this receives the event-emitter listener bookkeeping that
   * JavaScript sends.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * The count arrives as a double because JavaScript numbers cross the bridge as doubles.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void createBanner(String adUnitId, String placementName);

  @ReactMethod
  public abstract void showBanner(String adUnitId);

  @ReactMethod
  public abstract void hideBanner(String adUnitId);

  @ReactMethod
  public abstract void destroyBanner(String adUnitId);

  @ReactMethod
  public abstract void updateBannerPosition(String adUnitId, String position);

  /**
   * The offsets are doubles for the same reason, so a caller wanting whole pixels has to round
   * them itself.
   */
  @ReactMethod
  public abstract void updateBannerOffsets(String adUnitId, double offsetX, double offsetY);

  /**
   * Sets position and offsets at creation time, which the separate create, position and offset
   * calls would otherwise do one by one.
   */
  @ReactMethod
  public abstract void createBannerWithOffsets(String adUnitId, String position, double offsetX, double offsetY);

  /**
   * A nullable placement or custom data string lets JavaScript send null to clear the value.
   */
  @ReactMethod
  public abstract void setBannerPlacement(String adUnitId, @Nullable String placementName);

  @ReactMethod
  public abstract void setBannerCustomData(String adUnitId, @Nullable String data);

  @ReactMethod
  public abstract void setBannerExtraParameters(String adUnitId, ReadableMap params);

  @ReactMethod
  public abstract void setBannerBackgroundColor(String adUnitId, String color);

  @ReactMethod
  public abstract void startBannerAutoRefresh(String adUnitId);

  @ReactMethod
  public abstract void stopBannerAutoRefresh(String adUnitId);

  @ReactMethod
  public abstract void createMREC(String adUnitId, String placementName);

  @ReactMethod
  public abstract void showMREC(String adUnitId);

  @ReactMethod
  public abstract void hideMREC(String adUnitId);

  @ReactMethod
  public abstract void destroyMREC(String adUnitId);

  @ReactMethod
  public abstract void updateMRECPosition(String adUnitId, String position);

  @ReactMethod
  public abstract void updateMRECOffsets(String adUnitId, double offsetX, double offsetY);

  @ReactMethod
  public abstract void createMRECWithOffsets(String adUnitId, String position, double offsetX, double offsetY);

  @ReactMethod
  public abstract void setMRECPlacement(String adUnitId, @Nullable String placementName);

  @ReactMethod
  public abstract void setMRECCustomData(String adUnitId, @Nullable String data);

  @ReactMethod
  public abstract void setMRECExtraParameters(String adUnitId, ReadableMap params);

  @ReactMethod
  public abstract void setMRECBackgroundColor(String adUnitId, String color);

  @ReactMethod
  public abstract void startMRECAutoRefresh(String adUnitId);

  @ReactMethod
  public abstract void stopMRECAutoRefresh(String adUnitId);

  /**
   * The interstitial, rewarded and app-open groups share one set of operations: load, a readiness
   * query answered through a Promise, show with optional placement and custom data, destroy, and
   * extra parameters.
   */
  @ReactMethod
  public abstract void loadInterstitial(String adUnitId);

  @ReactMethod
  public abstract void showInterstitial(String adUnitId, @Nullable String placementName, @Nullable String customData);

  @ReactMethod
  public abstract void isInterstitialReady(String adUnitId, Promise promise);

  @ReactMethod
  public abstract void destroyInterstitial(String adUnitId);

  @ReactMethod
  public abstract void setInterstitialExtraParameters(String adUnitId, ReadableMap params);

  @ReactMethod
  public abstract void loadRewarded(String adUnitId);

  @ReactMethod
  public abstract void showRewarded(String adUnitId, @Nullable String placementName, @Nullable String customData);

  @ReactMethod
  public abstract void isRewardedReady(String adUnitId, Promise promise);

  @ReactMethod
  public abstract void destroyRewarded(String adUnitId);

  @ReactMethod
  public abstract void setRewardedExtraParameters(String adUnitId, ReadableMap params);

  @ReactMethod
  public abstract void loadAppOpen(String adUnitId);

  @ReactMethod
  public abstract void showAppOpen(String adUnitId, @Nullable String placementName, @Nullable String customData);

  @ReactMethod
  public abstract void isAppOpenReady(String adUnitId, Promise promise);

  @ReactMethod
  public abstract void destroyAppOpen(String adUnitId);

  @ReactMethod
  public abstract void setAppOpenExtraParameters(String adUnitId, ReadableMap params);
}
