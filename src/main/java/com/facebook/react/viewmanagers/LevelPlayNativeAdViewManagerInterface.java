/*
 * The native-ad delegate calls this: a creationParams setter plus destroyAd and loadAd, each given
 * only the view.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface LevelPlayNativeAdViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setCreationParams(T view, ReadableMap value);
  void destroyAd(T view);
  void loadAd(T view);
}
