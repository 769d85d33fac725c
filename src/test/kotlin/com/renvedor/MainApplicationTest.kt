/*
 * Checks in Robolectric that MainApplication's packages resolve each of the app's JS names to the
 * expected native module or view manager class.
 */
package com.renvedor

import com.facebook.react.bridge.NativeModule
import com.facebook.react.uimanager.ViewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun hostYieldsTheAppsModulesAndViewManagers() {
        val host = JsHost()

        // module and viewManager throw when no package yields the name, so an unregistered module
        // or view fails the test before any class name is compared.
        assertEquals("com.melberex.CloudXModule", host.module<NativeModule>("CloudX").javaClass.name)
        assertEquals("com.renvedor.webview.PiBrowserCacheModule", host.module<NativeModule>("PiBrowserCache").javaClass.name)
        assertEquals("com.melberex.CloudXAdViewManager", host.viewManager<ViewManager<*, *>>("CloudXAdView").javaClass.name)
        assertEquals("com.renvedor.webview.PiBrowserRNCWebViewManager", host.viewManager<ViewManager<*, *>>("RNCWebView").javaClass.name)
    }
}
