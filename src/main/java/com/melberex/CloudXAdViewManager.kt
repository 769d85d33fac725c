/*
 * Registers the CloudX ad view component with React Native and sends each prop setter, lifecycle
 * hook and event-constant request on to CloudXAdViewManagerImpl. The generated delegate maps
 * incoming prop names to the typed setters here. Order matters in the hooks: the update hook lets
 * the base class finish before the impl runs, and the drop hook lets the impl handle the view
 * before the base class drops it.
 */
package com.melberex

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.CloudXAdViewManagerDelegate
import com.facebook.react.viewmanagers.CloudXAdViewManagerInterface

@ReactModule(name = CloudXAdViewManagerImpl.NAME)
class CloudXAdViewManager :
  SimpleViewManager<CloudXAdView>(),
  CloudXAdViewManagerInterface<CloudXAdView> {
  /**
   * One delegate is created per manager and returned for every prop update.
   */
  private val delegate: ViewManagerDelegate<CloudXAdView> = CloudXAdViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<CloudXAdView> = delegate

  override fun getName(): String = CloudXAdViewManagerImpl.NAME

  override fun createViewInstance(reactContext: ThemedReactContext): CloudXAdView =
    CloudXAdViewManagerImpl.createViewInstance(reactContext)

  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    CloudXAdViewManagerImpl.getExportedCustomDirectEventTypeConstants()

  override fun setAdUnitId(
    view: CloudXAdView,
    value: String?,
  ) {
    CloudXAdViewManagerImpl.setAdUnitId(view, value)
  }

  override fun setAdFormat(
    view: CloudXAdView,
    value: String?,
  ) {
    CloudXAdViewManagerImpl.setAdFormat(view, value)
  }

  override fun setPlacement(
    view: CloudXAdView,
    value: String?,
  ) {
    CloudXAdViewManagerImpl.setPlacement(view, value)
  }

  override fun setCustomData(
    view: CloudXAdView,
    value: String?,
  ) {
    CloudXAdViewManagerImpl.setCustomData(view, value)
  }

  override fun setExtraParameters(
    view: CloudXAdView,
    value: ReadableArray?,
  ) {
    // The extra parameters reach the impl still as a ReadableArray, which may be null.
    CloudXAdViewManagerImpl.setExtraParameters(view, value)
  }

  // Runs after all props of an update transaction have been applied.
  override fun onAfterUpdateTransaction(view: CloudXAdView) {
    super.onAfterUpdateTransaction(view)
    // The impl runs only after every prop in the transaction has been set, so it sees the complete
    // set of props.
    CloudXAdViewManagerImpl.onAfterUpdateTransaction(view)
  }

  override fun onDropViewInstance(view: CloudXAdView) {
    CloudXAdViewManagerImpl.onDropViewInstance(view)
    super.onDropViewInstance(view)
  }
}
