/*
 * Hosts a CloudX banner or MREC view inside a React Native FrameLayout and forwards its callbacks
 * to JS as view events. Props arrive through setters. The native view is created on onSetProps
 * once both adUnitId and adFormat are set, and after that those two props are frozen. Placement,
 * custom data and extra parameters are pushed to the live view. Auto-refresh follows window
 * attachment, and the native view is torn down when a posted check after detachment finds no
 * parent.
 */
package com.melberex

import android.util.Log
import android.widget.FrameLayout

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError

import org.json.JSONObject

class CloudXAdView(private val reactContext: ThemedReactContext) : FrameLayout(reactContext) {

    var adUnitId: String? = null
        set(value) {
            // Once the native view exists, a different id is ignored with a warning, because the
            // SDK view was built for the old id. The same value still passes, so repeated prop
            // updates cause no warning.
            if (adView != null && value != adUnitId) {
                Log.w(TAG, "adUnitId cannot change after the ad view is created; remount the component (e.g. via a React key).")
                return
            }
            field = value
        }
    var adFormat: String? = null
        set(value) {
            if (adView != null && value != adFormat) {
                Log.w(TAG, "adFormat cannot change after the ad view is created; remount the component (e.g. via a React key).")
                return
            }
            field = value
        }
    var placement: String? = null
        set(value) {
            field = value
            adView?.setPlacement(value)
        }
    var customData: String? = null
        set(value) {
            field = value
            adView?.setCustomData(value)
        }
    var extraParameters: Map<String, Any?> = emptyMap()
        set(value) {
            field = value
            applyExtraParametersIfReady()
        }
    /**
     * Holds the keys pushed to the native view last time, so keys missing from a later map can be
     * cleared with null.
     */
    private var appliedExtraParameterKeys: Set<String> = emptySet()

    private var adView: io.cloudx.sdk.CloudXAdView? = null

    /**
     * Measures and lays out at the current bounds so child views that the SDK adds or resizes get
     * positioned even though React Native owns this view's layout.
     */
    private val measureAndLayoutRunnable = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    override fun requestLayout() {
        super.requestLayout()
        // Removing the runnable first keeps at most one pending, however many layout requests
        // arrive.
        removeCallbacks(measureAndLayoutRunnable)
        post(measureAndLayoutRunnable)
    }

    // Called once pending props have been applied; creates the native ad view as soon
    // as both adUnitId and adFormat are known.
    fun onSetProps() {
        maybeAttachAdView()
    }

    private fun maybeAttachAdView() {
        // These early returns mean that calling this on every props update creates the native view
        // only once, and only after both required props are present.
        if (adView != null) return
        val adUnitId = adUnitId ?: return
        adFormat ?: return
        // The format is compared case-insensitively, so "mrec" creates an MREC, while "BANNER" or
        // any other string creates a banner.
        val nativeAdView = if (adFormat.equals("MREC", ignoreCase = true)) {
            CloudX.createMREC(reactContext, adUnitId)
        } else {
            CloudX.createBanner(reactContext, adUnitId)
        }.also { v ->
            v.setListener(createListener())
            v.setRevenueListener(createRevenueListener())
            // Props set before creation are applied here, and null values are skipped.
            placement?.let { v.setPlacement(it) }
            customData?.let { v.setCustomData(it) }
        }

        // adView must be assigned before applyExtraParametersIfReady, which returns early while
        // adView is null.
        adView = nativeAdView
        applyExtraParametersIfReady()
        addView(nativeAdView)

        // The load starts only after the listeners are set, so the loaded or failed callback
        // reaches this host.
        nativeAdView.load()
        // Refresh starts now only if the view is already attached; otherwise onAttachedToWindow
        // starts it later.
        updateAutoRefresh()
    }

    private fun updateAutoRefresh() {
        val currentAdView = adView ?: return
        if (isAttachedToWindow) {
            currentAdView.startAutoRefresh()
        } else {
            currentAdView.stopAutoRefresh()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        adView?.startAutoRefresh()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        adView?.stopAutoRefresh()
        // The posted check defers the decision. A view that is only moving between parents has a
        // new parent by then and resumes refresh, while a view removed for good has no parent and
        // is destroyed.
        post {
            if (parent == null) {
                destroyAdView()
            } else {
                adView?.startAutoRefresh()
            }
        }
    }

    fun destroyAdView() {
        val adViewInstance = adView ?: return
        adViewInstance.stopAutoRefresh()
        // Listeners are cleared before destroy so no late callback dispatches an event for a
        // torn-down view.
        adViewInstance.setListener(null)
        adViewInstance.setRevenueListener(null)
        adViewInstance.destroy()
        removeView(adViewInstance)
        adView = null
        // Clearing the applied keys lets a view that maybeAttachAdView creates later start with
        // nothing to clear.
        appliedExtraParameterKeys = emptySet()
    }

    private fun applyExtraParametersIfReady() {
        val currentAdView = adView ?: return
        CloudXExtraParameters.applyToAdView(currentAdView, extraParameters)
        // For example, with {a, b} applied before and a new map {b, c}, applyToAdView sets b and
        // c, a is then cleared with null, and {b, c} is remembered.
        val currentKeys = extraParameters.keys
        (appliedExtraParameterKeys - currentKeys).forEach { key ->
            currentAdView.setExtraParameter(key, null)
        }
        appliedExtraParameterKeys = currentKeys.toSet()
    }

    private fun dispatchAdEvent(eventName: String, payload: WritableMap) {
        // If no dispatcher is found for this view's id, the event is dropped without error.
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
        val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
        dispatcher.dispatchEvent(CloudXAdViewEvent(surfaceId, id, eventName, payload))
    }

    private fun createListener(): CloudXAdViewListener {
        return object : CloudXAdViewListener {
            override fun onAdExpanded(ad: CloudXAd) {
                // Expand/collapse callbacks are not forwarded to JS.
            }

            override fun onAdCollapsed(ad: CloudXAd) {
            }

            override fun onAdLoaded(cloudXAd: CloudXAd) {
                dispatchAdEvent(CloudXAdEvents.ON_AD_VIEW_LOADED_EVENT, adInfoPayload(cloudXAd))
            }

            override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
                dispatchAdEvent(
                    CloudXAdEvents.ON_AD_VIEW_LOAD_FAILED_EVENT,
                    loadFailedPayload(adUnitId, cloudXError)
                )
            }

            override fun onAdClicked(cloudXAd: CloudXAd) {
                dispatchAdEvent(CloudXAdEvents.ON_AD_VIEW_CLICKED_EVENT, adInfoPayload(cloudXAd))
            }
        }
    }

    private fun createRevenueListener(): CloudXAdRevenueListener {
        return object : CloudXAdRevenueListener {
            override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
                dispatchAdEvent(CloudXAdEvents.ON_AD_VIEW_REVENUE_PAID_EVENT, adInfoPayload(cloudXAd))
            }
        }
    }

    private fun adInfoPayload(ad: CloudXAd): WritableMap = Arguments.createMap().apply {
        putString("adUnitId", ad.adUnitId)
        putString("adFormat", ad.adFormat.name)
        putString("networkName", ad.networkName)
        putString("networkPlacement", ad.networkPlacement ?: "")
        putString("placement", ad.placement ?: "")
        putDouble("revenue", ad.revenue)
        // adValues goes out as a JSON string here, unlike getAdInfo's nested map. If serialization
        // fails, the event is still delivered with "{}".
        putString("adValuesJson", try {
            JSONObject(ad.adValues).toString()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to serialize adValues; delivering empty object", e)
            "{}"
        })
    }

    private fun loadFailedPayload(adUnitId: String, error: CloudXError): WritableMap =
        Arguments.createMap().apply {
            putString("adUnitId", adUnitId)
            // The code is sent as a double, while getAdLoadFailedInfo uses putInt; JS receives a
            // number either way.
            putDouble("code", error.code.code.toDouble())
            putString("message", error.message)
        }

    private companion object {
        const val TAG = "CloudXAdView"
    }
}
