/*
 * Common contract for full-screen delegates, generic over the event type each ad kind emits
 * through a shared flow.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity

import io.cloudx.sdk.internal.ads.CXAdapterDelegate

import kotlinx.coroutines.flow.SharedFlow

interface FullscreenAdAdapterDelegate<Event> : CXAdapterDelegate {
    fun show(activity: Activity, placement: String?, customData: String?)
    val isAdReady: Boolean

    val event: SharedFlow<Event>
}
