/*
 * Setters a view manager implements so its delegate can apply the five ad props; any value may
 * arrive as null.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CloudXAdViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setAdFormat(T view, String value);
  void setAdUnitId(T view, String value);
  void setCustomData(T view, String value);
  void setExtraParameters(T view, ReadableArray value);
  void setPlacement(T view, String value);
}
