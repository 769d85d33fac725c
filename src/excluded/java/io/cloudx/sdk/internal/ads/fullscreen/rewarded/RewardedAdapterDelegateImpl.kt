/*
 * Wraps one network's rewarded adapter and turns its listener callbacks into a flow of delegate
 * events. The adapter is built during construction with a listener. For each callback, the
 * listener first reports impressions, clicks, rewards and errors to the lifecycle tracker, then
 * emits the matching event on the scope. load waits for the first Load or Error event after
 * triggering the adapter, and returns whether it was Load. show records placement and custom data,
 * which the later tracker calls read.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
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

internal class RewardedAdapterDelegateImpl(
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    private val trackPlacementAndCustomData: (placement: String?, customData: String?) -> Unit,
    createRewardedAdapter: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : RewardedAdapterDelegate {

    /**
     * Set only by show and null until then, so tracker calls from callbacks before any show pass
     * null.
     */
    override var placement: String? = null
        private set
    private var customData: String? = null

    override val adFormat: CloudXAdFormat = CloudXAdFormat.REWARDED

    /**
     * Runs every event emission; cancelling it in destroy stops further events.
     */
    private val scope = ThreadUtils.createMainScope("RewardedAdapterDelegate")

    /**
     * Has no replay, so an event emitted while nobody collects is lost; load depends on collecting
     * before the adapter reports back.
     */
    internal val _event = MutableSharedFlow<RewardedAdapterDelegateEvent>()
    /**
     * Keeps the most recent error even after later successful events, since nothing here resets
     * it.
     */
    internal val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<RewardedAdapterDelegateEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Declared after scope and the flows so they are initialized if the adapter calls the listener
     * while being created.
     */
    private val rewardedAdapter: CloudXRewardedAdapter = createRewardedAdapter(createAdapterListener())

    override suspend fun load(): Boolean {
        // Subscribe before loading so the outcome event is not missed.
        val evt = scope.async {
            event.first {
                it is RewardedAdapterDelegateEvent.Load || it is RewardedAdapterDelegateEvent.Error
            }
        }
        rewardedAdapter.load(AdapterParamsFactory.createLoadParams())
        // If the adapter reports an error first, the Error event ends the wait and this returns
        // false; a Load arriving afterwards is not seen by this call.
        return evt.await() is RewardedAdapterDelegateEvent.Load
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        this.placement = placement
        this.customData = customData
        trackPlacementAndCustomData(placement, customData)
        // placement and customData are stored before this call so the impression, click and reward
        // callbacks track them.
        rewardedAdapter.show(AdapterParamsFactory.createShowParams(activity))
    }

    override val isAdReady: Boolean get() = rewardedAdapter.isAdReady()

    override fun destroy() {
        // The scope is cancelled first, so callbacks during adapter teardown still reach the
        // tracker but launch no emissions.
        scope.cancel()
        rewardedAdapter.destroy()
    }

    private fun createAdapterListener(): CloudXRewardedAdapterListener {
        return object : CloudXRewardedAdapterListener {
            override fun onAdLoaded(extraInfo: Map<String, Any>?) {
                scope.launch { _event.emit(RewardedAdapterDelegateEvent.Load) }
            }

            override fun onAdDisplayed(extraInfo: Map<String, Any>?) {
                scope.launch { _event.emit(RewardedAdapterDelegateEvent.Show) }
            }

            override fun onAdImpression(extraInfo: Map<String, Any>?) {
                adLifecycleTracker.trackImpression(placement, customData)
                scope.launch { _event.emit(RewardedAdapterDelegateEvent.Impression) }
            }

            override fun onUserRewarded(reward: CloudXReward, extraInfo: Map<String, Any>?) {
                adLifecycleTracker.trackReward(reward, placement, customData)
                scope.launch { _event.emit(RewardedAdapterDelegateEvent.Reward(reward)) }
            }

            override fun onAdHidden(extraInfo: Map<String, Any>?) {
                scope.launch { _event.emit(RewardedAdapterDelegateEvent.Hide) }
            }

            override fun onAdClicked(extraInfo: Map<String, Any>?) {
                adLifecycleTracker.trackClick(placement, customData)
                scope.launch { _event.emit(RewardedAdapterDelegateEvent.Click) }
            }

            override fun onAdError(error: CloudXError, extraInfo: Map<String, Any>?) {
                adLifecycleTracker.trackError(error)
                scope.launch {
                    _event.emit(RewardedAdapterDelegateEvent.Error(error))
                    // Set only after emit returns, so event collectors see Error before
                    // lastErrorEvent changes.
                    _lastErrorEvent.value = error
                }
            }
        }
    }
}
