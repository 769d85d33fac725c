/*
 * Checks the CloudXAdView view manager on a Robolectric activity. Props build and then update a
 * single SDK view once both the ad unit and the format are set. Extra-parameter entries are
 * converted, with bad ones skipped. Attaching the view to a window switches auto refresh, while
 * removing it destroys the view. Each test starts with the SDK initialized through the CloudX
 * module.
 */
package com.melberex

import android.app.Activity
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.renvedor.JsHost
import io.cloudx.sdk.CloudXAdView as SdkAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXAdViewTest {
    private val host = JsHost()
    private val manager: CloudXAdViewManager = host.viewManager("CloudXAdView")
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Tag 7 is checked against the loaded event's viewTag below.
     */
    private val view = manager.createView(7, ThemedReactContext(host.context, activity), null, null, JSResponderHandler())

    @Before
    fun initializeSdk() {
        host.module<CloudXModule>("CloudX").initialize("1.0.0", "app-key", JsHost.RecordingPromise().promise)
        host.idle()
    }

    private fun props(vararg entries: Any?) = manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*entries)))

    /**
     * Builds one entry map with a key and, only when a value is passed, a value; entry("m")
     * therefore has no value field.
     */
    private fun entry(key: Any?, vararg value: Any?) = JavaOnlyMap.of("key", key, *value.flatMap { listOf("value", it) }.toTypedArray())

    /**
     * The SDK view is the wrapper's first child, and this returns null until props have created
     * it.
     */
    private fun sdkView() = view.getChildAt(0) as SdkAdView?

    @Suppress("UNCHECKED_CAST")
    private fun payload(event: Event<*>) =
        event.javaClass.getDeclaredMethod("getEventData").apply { isAccessible = true }.invoke(event) as ReadableMap

    @Test
    fun propsCreateAndLoadAnSdkViewWhoseEventsReachTheView() {
        props("adUnitId", "v1", "placement", "feed", "customData", "c", "extraParameters", JavaOnlyArray.of(entry("a", 1.0)))
        // No SDK view exists while adFormat is still unset, even though an ad unit is given.
        assertNull(sdkView())
        props("adFormat", "mrec")

        val sdkView = sdkView()!!
        assertEquals(listOf("feed", "c"), listOf(sdkView.placement, sdkView.customData))
        assertEquals(mapOf("a" to 1.0), sdkView.extraParameters)
        assertEquals(listOf("onAdLoadedEvent", "onAdRevenuePaidEvent"), host.viewEvents.map { it.eventName })
        assertEquals(7, host.viewEvents[0].viewTag)
        val loaded = payload(host.viewEvents[0])
        assertEquals("MREC", loaded.getString("adFormat"))
        // Extra parameters reach the event as JSON with their values as strings, so 1.0 becomes
        // "1.0".
        assertEquals("{\"a\":\"1.0\"}", loaded.getString("adValuesJson"))

        props("adUnitId", "v2", "placement", "home", "extraParameters", JavaOnlyArray.of(entry("b", true)))
        // Changing the ad unit keeps the same SDK view and updates its placement and extra
        // parameters in place.
        assertEquals(sdkView, sdkView())
        assertEquals("home", sdkView.placement)
        assertEquals(mapOf("b" to true), sdkView.extraParameters)
        assertEquals(4, manager.exportedCustomDirectEventTypeConstants!!.size)

        manager.onDropViewInstance(view)
        assertTrue(sdkView.isDestroyed)
        assertNull(sdkView())
    }

    @Test
    fun extraParameterEntriesAreConvertedAndBadOnesSkipped() {
        val nested = JavaOnlyMap.of("n", JavaOnlyArray.of(true, JavaOnlyMap.of("deep", "x")))
        // The bad entries are a bare string, a numeric key, a blank key, a null value and a
        // missing value. r appears twice, and the later nested map wins.
        val entries = JavaOnlyArray.of("x", entry(1, "v"), entry(" ", "v"), entry("r", 1.0), entry("r", nested), entry("k", null), entry("m"))
        props("adUnitId", "v1", "adFormat", "banner", "extraParameters", entries)

        assertEquals(mapOf("r" to mapOf("n" to listOf(true, mapOf("deep" to "x")))), sdkView()!!.extraParameters)
        // The conversion itself keeps r, k and m, so k and m, whose values are null, are dropped
        // only on the way to the SDK view.
        assertEquals(listOf("r", "k", "m"), CloudXExtraParameters.entryArrayToMap(entries).keys.toList())
    }

    @Test
    fun attachAndDetachFollowAutoRefreshAndRemovalDestroys() {
        props("adUnitId", "v1", "adFormat", "BANNER")
        val sdkView = sdkView()!!
        assertFalse(sdkView.isAutoRefreshEnabled)

        val first = FrameLayout(activity).also { activity.setContentView(it) }
        first.addView(view)
        assertTrue(sdkView.isAutoRefreshEnabled)

        // A move: detached, then attached elsewhere before the posted check runs.
        first.removeView(view)
        // Detaching turns refresh off at once but does not destroy the view. idle() below runs the
        // deferred check, which finds the view attached again.
        assertFalse(sdkView.isAutoRefreshEnabled)
        activity.setContentView(view)
        host.idle()
        assertTrue(sdkView.isAutoRefreshEnabled)
        assertFalse(sdkView.isDestroyed)

        (view.parent as android.view.ViewGroup).removeView(view)
        // The view is still detached when the check runs, so the SDK view is destroyed and
        // removed.
        host.idle()
        assertTrue(sdkView.isDestroyed)
        assertNull(sdkView())
    }
}
