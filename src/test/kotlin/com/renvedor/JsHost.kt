package com.renvedor

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * React Native's part of the app on a JVM: a React context whose JS side records the device events
 * and view events that native code sends, and promises that record how they settle.
 */
class JsHost(application: Application = RuntimeEnvironment.getApplication()) {
    val deviceEvents = mutableListOf<Pair<String, Any?>>()
    val viewEvents = mutableListOf<Event<*>>()

    val context: BridgeReactContext = object : BridgeReactContext(application), EventDispatcherProvider {
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            proxy(jsInterface) { name, args -> if (name == "emit") deviceEvents += (args[0] as String) to args.getOrNull(1) }

        override fun isBridgeless() = true

        override fun getEventDispatcher(): EventDispatcher =
            proxy(EventDispatcher::class.java) { name, args -> if (name == "dispatchEvent") viewEvents += args[0] as Event<*> }
    }.apply {
        // Feature flags are read through C++ on a device; React Native's JVM accessor serves them here.
        ReactNativeFeatureFlagsForTests.setUp()
        initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
    }

    /** MainApplication's packages, from which React Native creates the native modules and view managers. */
    val packages: List<ReactPackage> by lazy { packagesOf(MainApplication().reactNativeHost) }

    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T = packages.firstNotNullOf {
        if (it is BaseReactPackage) it.getModule(name, context) else it.createNativeModules(context).find { m -> m.name == name }
    } as T

    @Suppress("UNCHECKED_CAST")
    fun <T : ViewManager<*, *>> viewManager(name: String): T =
        packages.flatMap { it.createViewManagers(context) }.first { it.name == name } as T

    /** Runs what native code queued on the UI thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun events(name: String): List<ReadableMap> = deviceEvents.filter { it.first == name }.map { it.second as ReadableMap }

    fun eventNames(): List<String> = deviceEvents.map { it.first }

    class RecordingPromise {
        private val settled = CountDownLatch(1)
        var value: Any? = null
        var rejectionCode: String? = null

        val promise: Promise = proxy(Promise::class.java) { name, args ->
            if (name == "resolve") value = args[0] else rejectionCode = args[0] as? String
            settled.countDown()
        }

        /** Waits for a promise settled on another thread. */
        fun await(): RecordingPromise = apply { check(settled.await(10, TimeUnit.SECONDS)) { "promise not settled" } }
    }

    companion object {
        /** A request as the web view hands it to its client. */
        fun webRequest(url: String, method: String = "GET") = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        /** The packages a ReactNativeHost hands React Native (getPackages is protected). */
        @Suppress("UNCHECKED_CAST")
        fun packagesOf(host: ReactNativeHost): List<ReactPackage> =
            ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }.invoke(host) as List<ReactPackage>

        @Suppress("UNCHECKED_CAST")
        fun <T> proxy(type: Class<T>, handler: (String, Array<Any?>) -> Unit): T =
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                handler(method.name, args ?: emptyArray())
                null
            } as T
    }
}

/** Arguments builds native maps; JS's side of the bridge gets Java-only ones here, on every thread. */
@Implements(Arguments::class, isInAndroidSdk = false)
object ShadowArguments {
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
}
