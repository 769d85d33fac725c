package com.melberex

import android.view.OrientationEventListener

import com.facebook.react.bridge.ReactApplicationContext

/**
 * OrientationListener that detects device rotation changes and repositions ad views
 */
internal class OrientationListener(
    private val impl: CloudXModuleImpl,
    context: ReactApplicationContext
) : OrientationEventListener(context) {

    /**
     * Fires on small tilts too; views move only when the display rotation value changes.
     */
    override fun onOrientationChanged(orientation: Int) {
        // Get current rotation
        val wm = impl.windowManager ?: return
        @Suppress("DEPRECATION")
        val display = wm.defaultDisplay ?: return
        val rotation = display.rotation

        // Only update if rotation actually changed
        if (rotation != impl.lastRotation) {
            impl.lastRotation = rotation

            // Reposition all active ad views for the new orientation
            for ((adUnitId, adFormat) in impl.adViewAdFormats) {
                impl.positionAdView(adUnitId, adFormat)
            }
        }
    }
}
