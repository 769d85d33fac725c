/*
 * Backs the React Native view manager for the CloudXAdView component. It creates the native view
 * and declares the four direct events JavaScript can subscribe to. It copies each incoming prop
 * onto the view. The prop setters only store values; onAfterUpdateTransaction then calls
 * onSetProps, so a batch of prop changes reaches the view in one step.
 */
package com.melberex

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext

/** Shared view creation, props and events for the CloudXAdView view manager. */
object CloudXAdViewManagerImpl {
  const val NAME = "CloudXAdView"

  fun createViewInstance(reactContext: ThemedReactContext): CloudXAdView =
    CloudXAdView(reactContext)

  /**
   * Each event is registered under its own name as registrationName, which is the JS prop that
   * receives that event.
   */
  fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    mutableMapOf(
      CloudXAdEvents.ON_AD_VIEW_LOADED_EVENT to eventRegistration(CloudXAdEvents.ON_AD_VIEW_LOADED_EVENT),
      CloudXAdEvents.ON_AD_VIEW_LOAD_FAILED_EVENT to eventRegistration(CloudXAdEvents.ON_AD_VIEW_LOAD_FAILED_EVENT),
      CloudXAdEvents.ON_AD_VIEW_CLICKED_EVENT to eventRegistration(CloudXAdEvents.ON_AD_VIEW_CLICKED_EVENT),
      CloudXAdEvents.ON_AD_VIEW_REVENUE_PAID_EVENT to eventRegistration(CloudXAdEvents.ON_AD_VIEW_REVENUE_PAID_EVENT)
    )

  private fun eventRegistration(name: String): Map<String, String> =
    MapBuilder.of("registrationName", name)

  fun setAdUnitId(view: CloudXAdView, adUnitId: String?) {
    view.adUnitId = adUnitId
  }

  fun setAdFormat(view: CloudXAdView, adFormat: String?) {
    view.adFormat = adFormat
  }

  fun setPlacement(view: CloudXAdView, placement: String?) {
    view.placement = placement
  }

  fun setCustomData(view: CloudXAdView, customData: String?) {
    view.customData = customData
  }

  fun setExtraParameters(view: CloudXAdView, extraParameters: ReadableArray?) {
    // The entry array is flattened to a map here, so the view always holds a Map, and that map is
    // empty when the prop is null.
    view.extraParameters = CloudXExtraParameters.entryArrayToMap(extraParameters)
  }

  fun onAfterUpdateTransaction(view: CloudXAdView) {
    view.onSetProps()
  }

  fun onDropViewInstance(view: CloudXAdView) {
    view.destroyAdView()
  }
}
