/*
 * Wraps one ad callback as a React Native UI event whose name comes from the caller and whose data
 * is the payload map built beforehand.
 */
package com.melberex

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class CloudXAdViewEvent(
    surfaceId: Int,
    viewId: Int,
    private val registrationName: String,
    private val payload: WritableMap,
) : Event<CloudXAdViewEvent>(surfaceId, viewId) {
    override fun getEventName(): String = registrationName

    override fun getEventData(): WritableMap = payload

    // Events are never coalesced.
    override fun canCoalesce(): Boolean = false
}
