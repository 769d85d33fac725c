// Stand-in for the CloudX ad SDK (an ad service, not rebuilt here): only the members this app calls,
// enough for the CloudX plugin to run. Ads are served by the stand-in itself; nothing is fetched.
package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.CXError

object CloudX {
    private const val VERSION = "0.0.0-stand-in"

    /** What the targeting and privacy setters were last given. */
    class Settings {
        var logLevel: CloudXLogLevel = CloudXLogLevel.INFO
        var hashedUserId: String? = null
        val userKeyValues = mutableMapOf<String, String>()
        val appKeyValues = mutableMapOf<String, String>()
        var hasUserConsent: Boolean? = null
        var doNotSell: Boolean? = null
    }

    val settings = Settings()
    /** The revenue data accepted so far. */
    val revenueReports = mutableListOf<CloudXRevenueData>()
    private var configuration: CloudXSdkConfiguration? = null

    /** A blank app key fails and leaves the SDK uninitialized; any other key initializes it. */
    fun initialize(context: Context, configuration: CloudXInitializationConfiguration, listener: CloudXInitializationListener) {
        if (configuration.appKey.isBlank()) {
            this.configuration = null
            listener.onInitializationFailed(error(CloudXErrorCode.INVALID_APP_KEY, "The app key is blank"))
            return
        }
        val sdkConfiguration = CloudXSdkConfiguration(configuration.appKey, configuration.pluginVersion)
        this.configuration = sdkConfiguration
        listener.onInitialized(sdkConfiguration)
    }

    fun isInitialized(): Boolean = configuration != null

    fun getVersion(): String = VERSION

    fun setMinLogLevel(level: CloudXLogLevel) { settings.logLevel = level }

    fun setHashedUserId(hashedUserId: String) { settings.hashedUserId = hashedUserId }

    fun setUserKeyValue(key: String, value: String) { settings.userKeyValues[key] = value }

    fun setAppKeyValue(key: String, value: String) { settings.appKeyValues[key] = value }

    fun clearAllKeyValues() {
        settings.userKeyValues.clear()
        settings.appKeyValues.clear()
    }

    fun setHasUserConsent(hasUserConsent: Boolean?) { settings.hasUserConsent = hasUserConsent }

    fun setDoNotSell(doNotSell: Boolean?) { settings.doNotSell = doNotSell }

    /** Revenue data is accepted only while the SDK is initialized. */
    fun reportRevenueData(data: CloudXRevenueData): Boolean = isInitialized() && revenueReports.add(data)

    /** The bid with the highest revenue wins. */
    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        val winner = configuration.bids.maxBy { it.revenue }
        listener.onCompleted(
            CloudXArbiterResult(java.util.UUID.randomUUID().toString(), winner.platform, winner.platformName, winner.bidId, winner.extras)
        )
    }

    fun createInterstitial(context: Context, adUnitId: String) = CloudXInterstitialAd(adUnitId)

    fun createAppOpen(context: Context, adUnitId: String) = CloudXAppOpenAd(adUnitId)

    fun createRewarded(context: Context, adUnitId: String) = CloudXRewardedAd(adUnitId)

    fun createBanner(context: Context, adUnitId: String) = CloudXAdView(context, adUnitId, CloudXAdFormat.BANNER)

    fun createMREC(context: Context, adUnitId: String) = CloudXAdView(context, adUnitId, CloudXAdFormat.MREC)

    internal fun error(code: CloudXErrorCode, message: String): CloudXError = CXError(code, message, null)
}

class CloudXInitializationConfiguration private constructor(val appKey: String, val pluginVersion: String?) {
    class Builder internal constructor(private val appKey: String) {
        private var pluginVersion: String? = null

        fun setPluginVersion(pluginVersion: String) = apply { this.pluginVersion = pluginVersion }

        fun build() = CloudXInitializationConfiguration(appKey, pluginVersion)
    }

    companion object {
        fun builder(appKey: String) = Builder(appKey)
    }
}

class CloudXSdkConfiguration(val appKey: String, val pluginVersion: String?)

interface CloudXInitializationListener {
    fun onInitialized(configuration: CloudXSdkConfiguration)
    fun onInitializationFailed(cloudXError: CloudXError)
}

enum class CloudXLogLevel { NONE, ERROR, WARN, INFO, DEBUG, VERBOSE }

interface CloudXError {
    val code: CloudXErrorCode
    val message: String
    val cause: Throwable?
    val formattedMessage: String
}

enum class CloudXErrorCode(val code: Int) {
    INVALID_APP_KEY(101),
    NOT_INITIALIZED(102),
    AD_NOT_READY(301),
}
