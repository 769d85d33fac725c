/*
 * Wraps one banner network adapter and turns its listener callbacks into events on a shared flow
 * that the rest of the SDK collects. The adapter is built in the constructor with a listener from
 * createAdapterListener. Each callback launches a coroutine on a main-thread scope to emit the
 * matching event, and the impression, click and error callbacks report to the lifecycle tracker
 * first. load starts the adapter load and suspends until the first Load or Error event arrives.
 * destroy cancels the scope and then destroys the adapter.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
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

internal class BannerAdapterDelegateImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    createBannerAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter
) : BannerAdapterDelegate {

    /**
     * Every emission and the wait inside load run here, so cancelling this in destroy stops
     * pending emits and ends a suspended load with cancellation.
     */
    private val scope = ThreadUtils.createMainScope("BannerAdapterDelegate")

    /**
     * With no replay, an event emitted while nobody collects is dropped, which is why load
     * subscribes before it starts loading.
     */
    private val _event = MutableSharedFlow<BannerAdapterDelegateEvent>()
    /**
     * Holds the most recent adapter error and stays null until the first one; StateFlow skips an
     * update equal to its current value.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<BannerAdapterDelegateEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Built after scope and the flows are initialized, because the listener's callbacks use them.
     */
    private val bannerAdapter: CloudXAdViewAdapter =
        createBannerAdapter(createAdapterListener())

    override suspend fun load(): Boolean {
        // Subscribe before starting the load so the result event is not missed.
        val evtJob = scope.async {
            event.first {
                it is BannerAdapterDelegateEvent.Load || it is BannerAdapterDelegateEvent.Error
            }
        }

        val loadParams = AdapterParamsFactory.createLoadParams()
        bannerAdapter.load(loadParams)

        // Returns true only for Load; an Error event gives false rather than throwing.
        return evtJob.await() is BannerAdapterDelegateEvent.Load
    }

    override fun destroy() {
        // The scope is cancelled first, so callbacks that arrive during adapter teardown launch
        // coroutines that never run their bodies.
        scope.cancel()
        bannerAdapter.destroy()
    }

    private fun createAdapterListener(): CloudXAdViewAdapterListener = object : CloudXAdViewAdapterListener {
        override fun onAdLoaded(extraInfo: Map<String, Any>?) {
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Load) }
        }

        override fun onAdDisplayed(extraInfo: Map<String, Any>?) {
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Show) }
        }

        override fun onAdImpression(extraInfo: Map<String, Any>?) {
            // Tracking runs synchronously on the callback's thread, before the event is emitted.
            adLifecycleTracker.trackImpression(placement, customData)
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Impression) }
        }

        override fun onAdClicked(extraInfo: Map<String, Any>?) {
            adLifecycleTracker.trackClick(placement, customData)
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Click) }
        }

        override fun onAdHidden(extraInfo: Map<String, Any>?) {
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Hide) }
        }

        override fun onAdExpanded(extraInfo: Map<String, Any>?) {
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Expanded) }
        }

        override fun onAdCollapsed(extraInfo: Map<String, Any>?) {
            scope.launch { _event.emit(BannerAdapterDelegateEvent.Collapsed) }
        }

        override fun onAdError(error: CloudXError, extraInfo: Map<String, Any>?) {
            adLifecycleTracker.trackError(error)
            scope.launch {
                _event.emit(BannerAdapterDelegateEvent.Error(error))
                // Set only after emit returns, so collectors of event see the Error before
                // lastErrorEvent changes.
                _lastErrorEvent.value = error
            }
        }
    }
}
