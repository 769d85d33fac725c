/*
 * The banner delegate calls into this: one prop setter, whose map may be null, and four commands
 * that each receive only the view.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface LevelPlayBannerAdViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setCreationParams(T view, ReadableMap value);
  void destroy(T view);
  void loadAd(T view);
  void pauseAutoRefresh(T view);
  void resumeAutoRefresh(T view);
}
