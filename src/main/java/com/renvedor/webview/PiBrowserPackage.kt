/*
 * Gives React Native the PiBrowserCache native module and the PiBrowser web view manager, building
 * new instances on every call.
 */
package com.renvedor.webview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers PiBrowserCache and the web view manager that installs PiBrowserRNCWebViewClient. */
class PiBrowserPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PiBrowserCacheModule(reactContext))

    /**
     * StartExample looks this manager up under the name RNCWebView.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(PiBrowserRNCWebViewManager())
}
