/*
 * Defines the bridge contract for a React Native module that JavaScript looks up as
 * "LevelPlayMediation": a concrete subclass implements each ad, consent and setup method, and each
 * method except the two listener methods reports its outcome through a Promise. getConstants takes
 * the subclass's constant map and, in debug or internal React builds only, checks its keys against
 * a fixed list of event names, throwing on any extra or missing key. In other builds the map is
 * returned with no check.
 */
package com.unity3d.reactnative;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeLevelPlayMediationSpec extends ReactContextBaseJavaModule implements
    TurboModule {
  public static final String NAME = "LevelPlayMediation";

  public NativeLevelPlayMediationSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Must not return null, because getConstants calls keySet on the result.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  @Override
  @Nullable
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    // The key check costs two set copies per call, so it is limited to builds where React's own
    // config marks debug or internal.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      Set<String> obligatoryFlowConstants = new HashSet<>(Arrays.asList(
          "ON_IMPRESSION_SUCCESS", "ON_INIT_FAILED", "ON_INIT_SUCCESS",
          "ON_INTERSTITIAL_AD_CLICKED", "ON_INTERSTITIAL_AD_CLOSED",
          "ON_INTERSTITIAL_AD_DISPLAYED", "ON_INTERSTITIAL_AD_DISPLAY_FAILED",
          "ON_INTERSTITIAL_AD_INFO_CHANGED", "ON_INTERSTITIAL_AD_LOADED",
          "ON_INTERSTITIAL_AD_LOAD_FAILED", "ON_REWARDED_AD_CLICKED", "ON_REWARDED_AD_CLOSED",
          "ON_REWARDED_AD_DISPLAYED", "ON_REWARDED_AD_DISPLAY_FAILED",
          "ON_REWARDED_AD_INFO_CHANGED", "ON_REWARDED_AD_LOADED", "ON_REWARDED_AD_LOAD_FAILED",
          "ON_REWARDED_AD_REWARDED"));
      // This set is empty, so every declared key must appear in the obligatory list.
      Set<String> optionalFlowConstants = new HashSet<>();
      // A copy is taken so that removeAll leaves the subclass's map untouched; for example, keys
      // {ON_INIT_SUCCESS, FOO} leave {FOO} here and the next check throws naming FOO.
      Set<String> declaredFlowConstants = new HashSet<>(constants.keySet());
      declaredFlowConstants.removeAll(obligatoryFlowConstants);
      declaredFlowConstants.removeAll(optionalFlowConstants);
      if (!declaredFlowConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", declaredFlowConstants));
      }

      // The obligatory set is a local copy, so removing the declared keys leaves just the missing
      // names; a map lacking ON_REWARDED_AD_REWARDED throws naming that key.
      obligatoryFlowConstants.removeAll(constants.keySet());
      if (!obligatoryFlowConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", obligatoryFlowConstants));
      }
    }
    // The same map object the subclass returned is handed to React.
    return constants;
  }

  /**
   * userId is nullable, so an implementation must handle init without a user id.
   */
  @ReactMethod()
  public abstract void init(
      String appKey,
      @Nullable
      String userId,
      Promise promise
  );

  @ReactMethod()
  public abstract void validateIntegration(
      Promise promise
  );

  @ReactMethod()
  public abstract void isInterstitialAdReady(
      String adUnitId,
      Promise promise
  );

  /**
   * adData is nullable and may be absent when showing an interstitial.
   */
  @ReactMethod()
  public abstract void showInterstitialAd(
      String placementName,
      @Nullable
      String adData,
      Promise promise
  );

  @ReactMethod()
  public abstract void loadInterstitialAd(
      String adUnitId,
      Promise promise
  );

  @ReactMethod()
  public abstract void removeAd(
      String adId,
      Promise promise
  );

  @ReactMethod()
  public abstract void isInterstitialAdPlacementCapped(
      String placementName,
      Promise promise
  );

  @ReactMethod()
  public abstract void isRewardedAdPlacementCapped(
      String placementName,
      Promise promise
  );

  @ReactMethod()
  public abstract void isRewardedAdReady(
      String adUnitId,
      Promise promise
  );

  @ReactMethod()
  public abstract void showRewardedAd(
      String placementName,
      @Nullable
      String adData,
      Promise promise
  );

  @ReactMethod()
  public abstract void loadRewardedAd(
      String adUnitId,
      Promise promise
  );

  @ReactMethod()
  public abstract void setGDPRConsents(
      ReadableMap consents,
      Promise promise
  );

  @ReactMethod()
  public abstract void setMetaData(
      String key,
      ReadableArray values,
      Promise promise
  );

  @ReactMethod()
  public abstract void setConsent(
      boolean consent,
      Promise promise
  );

  @ReactMethod()
  public abstract void setCCPA(
      boolean consent,
      Promise promise
  );

  @ReactMethod()
  public abstract void setCOPPA(
      boolean coppa,
      Promise promise
  );

  @ReactMethod()
  public abstract void setDynamicUserId(
      String dynamicUserId,
      Promise promise
  );

  @ReactMethod()
  public abstract void setSegment(
      ReadableMap segment,
      Promise promise
  );

  @ReactMethod()
  public abstract void launchTestSuite(
      Promise promise
  );

  @ReactMethod()
  public abstract void setAdaptersDebug(
      boolean enabled,
      Promise promise
  );

  @ReactMethod()
  public abstract void addImpressionDataListener(
      Promise promise
  );

  @ReactMethod()
  public abstract void removeAllAds(
      Promise promise
  );

  @ReactMethod()
  public abstract void createAdaptiveAdSize(
      Promise promise
  );

  @ReactMethod()
  public abstract void createAdaptiveAdSizeWithWidth(
      double width,
      Promise promise
  );

  /**
   * bidFloor is a boxed Double so JavaScript can leave it out and pass null; a primitive double
   * could not carry that.
   */
  @ReactMethod()
  public abstract void createInterstitialAd(
      String adUnitId,
      @Nullable
      Double bidFloor,
      Promise promise
  );

  @ReactMethod()
  public abstract void createRewardedAd(
      String adUnitId,
      @Nullable
      Double bidFloor,
      Promise promise
  );

  /**
   * Takes no Promise, so JavaScript gets no result or error back from registering a listener.
   */
  @ReactMethod()
  public abstract void addListener(
      String eventType
  );

  /**
   * The count arrives as a double because JavaScript numbers cross the bridge as doubles.
   */
  @ReactMethod()
  public abstract void removeListeners(
      double num
  );
}
