package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterInitStatus
import io.cloudx.sdk.internal.initialization.AdapterMetadata

/**
 * State of the SDK as shown by the debugger; networks are grouped by [NetworkRow.bucket].
 */
internal data class DebuggerSnapshot(
    val sdkVersion: String,
    val pluginVersion: String?,
    val initStatus: SdkInitStatus,
    val testModeEnabled: Boolean?,
    val forceTestMode: Boolean?,
    val testModeRestartRequired: Boolean,
    val verboseLogging: Boolean,
    val accountId: String?,
    val accountName: String?,
    val appInfo: AppInfo?,
    val device: DeviceInfoRow,
    val cmpName: String?,
    val hasTcData: Boolean,
    val manualHasUserConsent: Boolean?,
    val manualDoNotSell: Boolean?,
    val adUnits: List<Config.AdUnit>,
    val adUnitFeatures: Map<String, AdUnitFeatures>,
    val networks: List<NetworkRow>,
) {

    enum class SdkInitStatus {
        NotInitialized,
        Initializing,
        Initialized,
    }

    data class DeviceInfoRow(
        val manufacturer: String,
        val model: String,
        val osVersion: String,
        val apiLevel: Int,
    )

    /**
     * Feature flags and limits of one ad unit's configuration.
     */
    data class AdUnitFeatures(
        val arbiterEnabled: Boolean,
        val postBidEnabled: Boolean,
        val adCacheEnabled: Boolean,
        val preloadEnabled: Boolean,
        val cacheTtlMs: Int?,
        val maxConcurrentLoads: Int,
    )

    /**
     * Group a network row is placed in. [NetworkRow.IncompleteReason] tells why a row is Incomplete.
     */
    enum class Bucket { Complete, Incomplete, Missing, NotConfigured }

    /**
     * [bucket] and [incompleteReason] are stored as given; nothing here checks that they agree.
     */
    data class NetworkRow(
        val network: AdNetwork,
        val metadata: AdapterMetadata?,
        val configured: Boolean?,
        val compatibility: AdapterCompatibility?,
        val initStatus: AdapterInitStatus,
        val formats: Set<AdType>,
        val bucket: Bucket,
        val incompleteReason: IncompleteReason?,
        val sharedAdapterWith: AdNetwork?,
    ) {
        enum class IncompleteReason {
            /** No initializer for the network. */
            InitializerMissing,

            /** Initializer exists but failed. */
            InitFailed,

            /** No ad formats declared. */
            NoAdFormats,

            /** Excluded because of a conflict in the configuration. */
            ExcludedByConfigConflict,
        }

        /**
         * True only for the CloudX network. It is computed from [network] on each read and is not
         * a constructor property, so equals, hashCode and copy ignore it.
         */
        val isBuiltInRenderer: Boolean get() = network == AdNetwork.CloudX
    }

    /**
     * Keeps the order of [networks]; a bucket with no rows gives an empty list. The list is
     * filtered again on every call, so asking for each bucket scans the whole list once per
     * bucket.
     */
    fun networksIn(bucket: Bucket): List<NetworkRow> = networks.filter { it.bucket == bucket }
}
