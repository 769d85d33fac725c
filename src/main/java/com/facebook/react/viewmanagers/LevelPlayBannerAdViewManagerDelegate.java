/*
 * Routes a view's props and commands to its view manager. The creationParams prop goes to
 * setCreationParams, and any other prop goes to the base delegate. The four command names shown
 * call the view-manager methods with the same names.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class LevelPlayBannerAdViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & LevelPlayBannerAdViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public LevelPlayBannerAdViewManagerDelegate(U viewManager) {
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
  /**
   * The args array is never read because none of the four commands takes arguments.
   */
  @Override
  public void receiveCommand(
      T view,
      String commandName,
      ReadableArray args
  ) {
    switch (commandName) {
      case "destroy":
        mViewManager.destroy(view);
        break;
      case "loadAd":
        mViewManager.loadAd(view);
        break;
      case "pauseAutoRefresh":
        mViewManager.pauseAutoRefresh(view);
        break;
      case "resumeAutoRefresh":
        mViewManager.resumeAutoRefresh(view);
        break;
      // An unknown command name falls into this empty default and does nothing.
      default:
    }
  }
}
