/*
 * Routes the creationParams prop and the destroyAd and loadAd commands to its view manager; all
 * other props go to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class LevelPlayNativeAdViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & LevelPlayNativeAdViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public LevelPlayNativeAdViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, Object value) {
    switch (propName) {
      case "creationParams":
        mViewManager.setCreationParams(view, (ReadableMap) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
  @Override
  public void receiveCommand(
      T view,
      String commandName,
      ReadableArray args
  ) {
    // The args array is not read, and an unknown command name reaches the empty default and does
    // nothing.
    switch (commandName) {
      case "destroyAd":
        mViewManager.destroyAd(view);
        break;
      case "loadAd":
        mViewManager.loadAd(view);
        break;
      default:
    }
  }
}
