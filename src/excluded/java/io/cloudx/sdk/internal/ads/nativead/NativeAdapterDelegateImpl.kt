/*
 * Turns a network native ad adapter's listener callbacks into events on a shared flow, plus
 * analytics calls. The constructor gives the adapter a listener whose callbacks each launch on a
 * main-thread scope, update state, emit an event and report impressions, clicks and errors to the
 * lifecycle tracker. load suspends until the first loaded or error event, and destroy cancels the
 * scope before tearing down the adapter.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Adapter-backed native ad implementation.
 * Handles adapter lifecycle, event emission, and analytics tracking.
 */
internal class NativeAdapterDelegateImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    createNativeAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : NativeAdapterDelegate {

    /**
     * Shared by load's waiter and every listener callback, so cancelling it in destroy stops both.
     */
    private val scope = ThreadUtils.createMainScope("NativeAdapterDelegate")

    /**
     * Set just before the loaded event is emitted, so a collector reacting to that event can
     * already read it.
     */
    override var loadedNativeAd: CloudXNativeAd? = null
        private set
    override fun getNativeAd(): CloudXNativeAd? = loadedNativeAd

    // Events

    private val _event = MutableSharedFlow<NativeAdapterDelegateEvent>()
    /**
     * Has no replay or buffer: an emission with no subscriber is dropped, and emit suspends until
     * current subscribers take the value.
     */
    override val event: SharedFlow<NativeAdapterDelegateEvent> = _event

    /**
     * Keeps the most recent adapter error for later readers and stays null until the first error.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    // Created last so that listener callbacks always find the flows initialized.
    private val nativeAdapter = createNativeAdapter(createAdapterListener())

    override suspend fun load(): Boolean {
        // Subscribed before the adapter is asked to load, so the result event is not lost to the
        // non-replaying flow.
        val evtJob = scope.async { event.first { it is NativeAdapterDelegateEvent.NativeAdLoaded || it is NativeAdapterDelegateEvent.Error } }
        nativeAdapter.load(AdapterParamsFactory.createLoadParams())
        // True only for a loaded event, and an error yields false; awaiting after destroy has
        // cancelled the scope throws cancellation.
        return evtJob.await() is NativeAdapterDelegateEvent.NativeAdLoaded
    }

    override fun destroy() {
        // Cancelled first so queued callbacks cannot emit or track after the adapter is destroyed.
        scope.cancel()
        nativeAdapter.destroy()
    }

    private fun createAdapterListener() = object : CloudXNativeAdAdapterListener {
        override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Map<String, Any>?) {
            scope.launch {
                loadedNativeAd = nativeAd
                _event.emit(NativeAdapterDelegateEvent.NativeAdLoaded(nativeAd, extraInfo))
            }
        }

        override fun onAdImpression(extraInfo: Map<String, Any>?) {
            scope.launch {
                _event.emit(NativeAdapterDelegateEvent.Impression(extraInfo))
                adLifecycleTracker.trackImpression()
            }
        }

        override fun onAdClicked(extraInfo: Map<String, Any>?) {
            scope.launch {
                _event.emit(NativeAdapterDelegateEvent.Click)
                adLifecycleTracker.trackClick()
            }
        }

        override fun onAdClosed(extraInfo: Map<String, Any>?) {
            scope.launch {
                _event.emit(NativeAdapterDelegateEvent.Closed)
            }
        }

        override fun onAdExpired(extraInfo: Map<String, Any>?) {
            scope.launch {
                _event.emit(NativeAdapterDelegateEvent.Expired)
            }
        }

        override fun onAdError(error: CloudXError, extraInfo: Map<String, Any>?) {
            scope.launch {
                // The emit may suspend until subscribers receive it, so lastErrorEvent and error
                // tracking are updated only afterwards.
                _event.emit(NativeAdapterDelegateEvent.Error(error))
                _lastErrorEvent.value = error
                adLifecycleTracker.trackError(error)
            }
        }
    }
}
