/*
 * Registers one default-network callback and calls onChange when a different network becomes
 * available after the first delivery. currentNetwork and initialDelivered are written by the
 * callback and marked volatile, while registered keeps start from registering twice. Nothing is
 * observed until start succeeds.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fires [onChange] whenever connectivity switches between *different* networks
 * (e.g. Wi-Fi ↔ LTE). The first network delivered after registering and a
 * re-delivery of the same network do not fire it.
 */
class NetworkChangeWatcher(
    private val connectivityManager: ConnectivityManager?,
    private val onChange: () -> Unit
) {
    private val logger: CloudXLogger = CXLogger.forComponent("NetworkChangeWatcher")
    private val registered = AtomicBoolean(false)

    @Volatile
    private var currentNetwork: Network? = null

    @Volatile
    private var initialDelivered = false

    internal val callback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val previous = currentNetwork
            currentNetwork = network
            // The first delivery only records the network. After that, A then B fires and A then A
            // does not. If onLost has cleared A, A arriving again fires, because previous is null.
            val changed = initialDelivered && previous != network
            initialDelivered = true
            if (changed) onChange()
        }

        override fun onLost(network: Network) {
            if (currentNetwork == network) currentNetwork = null
        }
    }

    fun start() {
        val cm = connectivityManager ?: return
        // compareAndSet lets only the first caller register.
        if (!registered.compareAndSet(false, true)) return
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            // Resetting the flag lets a later start retry after registration threw.
            registered.set(false)
            logger.d("Network change callback unavailable: $e")
        }
    }

    companion object {
        fun forContext(context: Context, onChange: () -> Unit): NetworkChangeWatcher =
            NetworkChangeWatcher(
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager,
                onChange
            )
    }
}
