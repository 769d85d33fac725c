/*
 * Applies React prop updates for a view by calling the matching typed setter on its view manager,
 * and hands any prop not listed here to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class CloudXAdViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CloudXAdViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CloudXAdViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, Object value) {
    // Each cast throws ClassCastException if JavaScript sends a value of another type, while a
    // null value reaches the setter as null.
    switch (propName) {
      case "adFormat":
        mViewManager.setAdFormat(view, value  == null ? null : (String) value);
        break;
      case "adUnitId":
        mViewManager.setAdUnitId(view, value  == null ? null : (String) value);
        break;
      case "customData":
        mViewManager.setCustomData(view, value  == null ? null : (String) value);
        break;
      case "extraParameters":
        mViewManager.setExtraParameters(view, (ReadableArray) value);
        break;
      case "placement":
        mViewManager.setPlacement(view, value  == null ? null : (String) value);
        break;
      // Props not matched above, such as the ones every view shares, are handled by
      // BaseViewManagerDelegate.
      default:
        super.setProperty(view, propName, value);
    }
  }
}
