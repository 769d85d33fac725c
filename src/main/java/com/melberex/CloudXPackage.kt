/*
 * Hands React Native a CloudXModule when asked for the module name that CloudXModuleImpl defines,
 * and nothing for other names. It advertises that module through its info provider and supplies
 * the ad view manager.
 */
package com.melberex

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

/** Registers the CloudX TurboModule and the CloudXAdView view manager. */
class CloudXPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == CloudXModuleImpl.MODULE_NAME) CloudXModule(reactContext) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    val name = CloudXModuleImpl.MODULE_NAME
    // The last flag marks the module as a TurboModule; the others leave it non-overriding, lazily
    // created and not a C++ module.
    mapOf(name to ReactModuleInfo(name, CloudXModule::class.java.name, false, false, false, true))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(CloudXAdViewManager())
}
