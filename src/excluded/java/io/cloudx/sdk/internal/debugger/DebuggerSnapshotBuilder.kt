package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.appLovinInitializationConfig
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterInitStatus
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.initialization.adapterFactories
import io.cloudx.sdk.internal.initialization.adapterReadiness
import io.cloudx.sdk.internal.initialization.config
import io.cloudx.sdk.internal.initialization.pluginVersion
import io.cloudx.sdk.internal.privacy.CmpDirectory
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/**
 * Builds a [DebuggerSnapshot] from SDK/host-side inputs. Takes no Android dependencies — the
 * caller resolves [buildInfo], the app info and the manual consent booleans and passes them in.
 */
internal class DebuggerSnapshotBuilder(
    private val buildInfo: BuildInfoProvider,
) {
    fun build(
        initState: InitializationState,
        installedAdapters: List<AdapterMetadata>,
        appInfo: AppInfo?,
        cmpSdkId: Int?,
        hasTcData: Boolean,
        manualHasUserConsent: Boolean?,
        manualDoNotSell: Boolean?,
        verboseLogging: Boolean,
        forceTestMode: Boolean?,
    ): DebuggerSnapshot {
        val config = initState.config
        val sdkVersion = buildInfo.sdkVersion
        val pluginVersion = initState.pluginVersion
        val initStatus = when (initState) {
            // Uninitialized is a single object, so it is matched by equality. The other states are
            // classes and are matched with `is`.
            InitializationState.Uninitialized -> DebuggerSnapshot.SdkInitStatus.NotInitialized
            is InitializationState.Initializing -> DebuggerSnapshot.SdkInitStatus.Initializing
            is InitializationState.Initialized -> DebuggerSnapshot.SdkInitStatus.Initialized
        }
        // `isLive` needs this separately from `initStatus`, because `Initializing` also carries
        // state.
        val isInitialized = initState is InitializationState.Initialized
        return DebuggerSnapshot(
            sdkVersion = sdkVersion,
            pluginVersion = pluginVersion,
            initStatus = initStatus,
            loadedConfigForceTestMode = config?.deviceConfig?.let { it.test != 0 },
            forceTestMode = forceTestMode,
            isLive = forceTestMode != true && isInitialized,
            verboseLoggingEnabled = verboseLogging,
            appKey = config?.accountId,
            organizationId = config?.accountName,
            appInfo = appInfo,
            deviceInfo = DebuggerSnapshot.DeviceInfoRow(
                manufacturer = buildInfo.manufacturer,
                model = buildInfo.model,
                version = buildInfo.versionRelease,
                sdkInt = buildInfo.sdkInt,
            ),
            consentCmpDetected = CmpDirectory.nameFor(cmpSdkId),
            consentHasTcData = hasTcData,
            consentManualHasUserConsent = manualHasUserConsent,
            consentManualDoNotSell = manualDoNotSell,
            placements = config?.adUnits?.values?.toList() ?: emptyList(),
            placementFeatures = config?.let { c ->
                c.adUnits.values.associate { it.id to c.featuresOf(it) }
            } ?: emptyMap(),
            networks = buildNetworkRows(
                config = config,
                readiness = initState.adapterReadiness,
                factories = initState.adapterFactories,
                installedAdapters = installedAdapters,
            ),
        )
    }

    private fun Config.featuresOf(adUnit: Config.AdUnit): DebuggerSnapshot.AdUnitFeatures {
        val arbiterEnabled = isArbiterEnabledFor(adUnit)
        val postBidEnabled = isPostBidEnabledFor(adUnit)
        // The cache counts as enabled only when it is on in both the global config and the ad
        // unit.
        val adCacheEnabled = adCacheConfig.enabled && adUnit.adCacheEnabled
        // Preloading needs the cache on both levels and a full-screen ad unit.
        val preloadEnabled = adCacheConfig.preloadEnabled && adUnit.preloadEnabled &&
            adCacheConfig.enabled && adUnit.adCacheEnabled &&
            adUnit.supportsPreload()
        // A zero or negative TTL is reported as null rather than as a duration.
        val cacheTtlMs = adUnit.cacheTtlMs.takeIf { it > 0 }
        val maxConcurrentLoads = resolveMaxConcurrentLoads(adUnit)
        return DebuggerSnapshot.AdUnitFeatures(
            arbiterEnabled,
            postBidEnabled,
            adCacheEnabled,
            preloadEnabled,
            cacheTtlMs,
            maxConcurrentLoads,
        )
    }

    private fun Config.AdUnit.supportsPreload(): Boolean =
        this is Config.AdUnit.Interstitial ||
            this is Config.AdUnit.AppOpen ||
            this is Config.AdUnit.Rewarded

    /**
     * Per-network rows:
     *  - The renderer row, sourced from the readiness registry.
     *  - One row per known bid network whose adapter is installed or which the server config lists.
     *  - Synthetic "missing" rows for server-configured bidders this SDK build doesn't know.
     */
    private fun buildNetworkRows(
        config: Config?,
        readiness: AdapterReadinessRegistry?,
        factories: AdapterFactories?,
        installedAdapters: List<AdapterMetadata>,
    ): List<DebuggerSnapshot.NetworkRow> {
        // If two installed adapters report the same network, the later one in the list wins.
        val metadataByNetwork = installedAdapters.associateBy { it.network }
        val configuredNetworks = config?.bidders?.keys
        // Bidders present in the server config but left out of the AppLovin initialization config.
        val excludedFromInit = config?.let {
            // Set difference, e.g. config bidders {A, B, C} minus init bidders {A, C} gives {B}.
            it.bidders.keys - it.appLovinInitializationConfig().bidders.keys
        } ?: emptySet()

        // `mapNotNull` drops the networks that return null below: those with no adapter package,
        // or neither installed nor configured, and a renderer the config leaves out.
        val rows = AdNetwork.entries.mapNotNull { network ->
            val metadata = metadataByNetwork[network]
            // This is null when there is no config, which is distinct from `false` (config loaded
            // but the network not listed).
            val configured = configuredNetworks?.contains(network)

            // CloudX is handled before the adapter-package lookup, so it never needs a package
            // prefix. When there is no config (`configured` is null), it still gets a renderer
            // row.
            if (network == AdNetwork.CloudX) return@mapNotNull rendererRow(configured, readiness)

            // A network with no adapter package prefix never gets a row, even if the server config
            // lists it.
            val adapterPackage = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            // Neither installed nor configured: no row.
            if (metadata == null && configured != true) return@mapNotNull null

            // Whether this network appears in the resolver's compatibility map at all.
            val consideredByResolver = factories?.compatibility?.containsKey(network) == true
            // The resolver's compatibility entry is preferred. Otherwise compatibility is computed
            // from the installed metadata. Without metadata it stays null, which `bucketFor` never
            // reaches because it returns `Missing` first.
            val compatibility = when {
                metadata != null -> factories?.compatibility?.get(network)
                    ?: AdapterCompatibility.of(metadata, buildInfo)
                else -> null
            }
            // Only known for networks the resolver considered; null otherwise.
            val initializerResolved = factories
                ?.takeIf { consideredByResolver }
                ?.initializers
                ?.containsKey(network)
            // Another network with the same adapter package whose initializer stands in for this one.
            val resolverNetwork = if (!consideredByResolver && network !in excludedFromInit) {
                // Borrows the initializer of another network that shares this adapter package. The
                // first match in key order wins. A network excluded from initialization never
                // borrows one.
                factories?.initializers
                    ?.keys
                    ?.firstOrNull { it != network && it.toAdapterPackagePrefix() == adapterPackage }
            } else {
                null
            }
            // Formats from the factories when the resolver knows this network (directly or via the
            // wrapping network); otherwise the adapter's declared formats.
            val formats = when {
                // With no factories (for example before initialization), the adapter's declared
                // formats are shown instead.
                factories == null -> metadata?.declaredFormats() ?: emptySet()
                // When wrapping, formats come from the borrowed network's factories, not this
                // network's own.
                consideredByResolver || resolverNetwork != null -> formatsFor(resolverNetwork ?: network, factories)
                else -> metadata?.declaredFormats() ?: emptySet()
            }
            // A wrapped network takes its status from the network it borrows through, so the two
            // rows show the same status.
            val status: AdapterInitStatus =
                readiness?.statusOf(resolverNetwork ?: network) ?: AdapterInitStatus.NotStarted

            val bucket = bucketFor(
                metadata = metadata,
                configured = configured,
                compatibility = compatibility,
                initializerResolved = initializerResolved,
                initStatus = status,
                formats = formats,
                consideredByResolver = consideredByResolver,
                excludedFromInit = network in excludedFromInit,
            )
            DebuggerSnapshot.NetworkRow(
                network = network,
                metadata = metadata,
                configured = configured,
                compatibility = compatibility,
                initStatus = status,
                claimedFormats = formats,
                bucket = bucket,
                incompleteReason = incompleteReasonFor(
                    bucket = bucket,
                    compatibility = compatibility,
                    excludedFromInit = network in excludedFromInit,
                    initializerResolved = initializerResolved,
                    initStatus = status,
                    formats = formats,
                ),
                wrappingViaSdkApi = resolverNetwork,
            )
        }

        // Server-configured bidders unknown to this SDK build are reported as missing rows.
        val missing = configuredNetworks.orEmpty()
            .filterNot { AdNetwork.entries.contains(it) }
            .map { network ->
                DebuggerSnapshot.NetworkRow(
                    network = network,
                    metadata = null,
                    configured = true,
                    compatibility = null,
                    initStatus = AdapterInitStatus.NotStarted,
                    claimedFormats = emptySet(),
                    bucket = DebuggerSnapshot.Bucket.Missing,
                    incompleteReason = null,
                    wrappingViaSdkApi = null,
                )
            }

        // Known networks come first, in `AdNetwork.entries` order, followed by unknown configured
        // bidders in config key order.
        return rows + missing
    }

    /**
     * Renderer row, sourced from the readiness registry rather than the installed adapters. It
     * claims every ad format and is complete unless its initialization failed.
     */
    private fun rendererRow(
        configured: Boolean?,
        readiness: AdapterReadinessRegistry?,
    ): DebuggerSnapshot.NetworkRow? {
        // A renderer the server config leaves out gets no row.
        if (configured == false) return null
        val status = readiness?.statusOf(AdNetwork.CloudX) ?: AdapterInitStatus.NotStarted
        // Only `Failed` marks the renderer broken. `NotStarted` and in-progress states still
        // report `Complete`.
        val rendererBroken = status == AdapterInitStatus.Failed
        return DebuggerSnapshot.NetworkRow(
            network = AdNetwork.CloudX,
            metadata = null,
            configured = configured,
            compatibility = AdapterCompatibility.Compatible,
            initStatus = status,
            claimedFormats = setOf(
                AdType.AdView.Banner,
                AdType.AdView.MREC,
                AdType.Interstitial,
                AdType.Rewarded,
                AdType.AppOpen,
                AdType.Native,
            ),
            bucket = if (rendererBroken) DebuggerSnapshot.Bucket.Incomplete else DebuggerSnapshot.Bucket.Complete,
            incompleteReason = if (rendererBroken) DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed else null,
            wrappingViaSdkApi = null,
        )
    }

    /**
     * Action hint for an `Incomplete` row, chosen in priority order. `null` for other buckets and
     * for adapters that aren't compatible.
     */
    private fun incompleteReasonFor(
        bucket: DebuggerSnapshot.Bucket,
        compatibility: AdapterCompatibility?,
        excludedFromInit: Boolean,
        initializerResolved: Boolean?,
        initStatus: AdapterInitStatus,
        formats: Set<AdType>,
    ): DebuggerSnapshot.NetworkRow.IncompleteReason? {
        if (bucket != DebuggerSnapshot.Bucket.Incomplete) return null
        // Incompatible adapters land in `Incomplete` but get no reason here. The reasons below
        // only cover compatible adapters.
        if (compatibility?.isCompatible() != true) return null
        // These branches follow the same order as the checks in `bucketFor`, so the reason names
        // the first check that failed.
        return when {
            excludedFromInit -> DebuggerSnapshot.NetworkRow.IncompleteReason.ExcludedByConfigConflict
            initializerResolved == false -> DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing
            initStatus == AdapterInitStatus.Failed -> DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed
            formats.isEmpty() -> DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats
            else -> null
        }
    }

    /**
     * Bucket for a network row: `Missing` without an installed adapter, `Incomplete` when the adapter
     * isn't compatible or something blocks it, `NotConfigured` when the server config leaves it
     * out, `Complete` otherwise.
     */
    private fun bucketFor(
        metadata: AdapterMetadata?,
        configured: Boolean?,
        compatibility: AdapterCompatibility?,
        initializerResolved: Boolean?,
        initStatus: AdapterInitStatus,
        formats: Set<AdType>,
        consideredByResolver: Boolean,
        excludedFromInit: Boolean,
    ): DebuggerSnapshot.Bucket {
        // The order of these checks matters. An incompatible adapter is reported as `Incomplete`
        // even when the server config leaves it out, because the compatibility check comes before
        // the `NotConfigured` check.
        if (metadata == null) return DebuggerSnapshot.Bucket.Missing
        // Unknown or incompatible adapter versions are reported as incomplete.
        if (compatibility?.isCompatible() != true) return DebuggerSnapshot.Bucket.Incomplete
        // Only an explicit `false` counts as not configured. A null `configured` (no config
        // loaded) falls through to the remaining checks.
        if (configured == false) return DebuggerSnapshot.Bucket.NotConfigured
        if (excludedFromInit) return DebuggerSnapshot.Bucket.Incomplete
        if (initializerResolved == false) return DebuggerSnapshot.Bucket.Incomplete
        if (initStatus == AdapterInitStatus.Failed) return DebuggerSnapshot.Bucket.Incomplete
        // Empty formats only count against networks the resolver considered. A row that borrows
        // another network's initializer can have no formats and still be `Complete`.
        if (consideredByResolver && formats.isEmpty()) return DebuggerSnapshot.Bucket.Incomplete
        return DebuggerSnapshot.Bucket.Complete
    }

    /**
     * Formats the [AdapterFactories] register for [network]. A banner factory covers both banner
     * and MREC; an interstitial factory also serves app-open.
     */
    private fun formatsFor(
        network: AdNetwork,
        factories: AdapterFactories,
    ): Set<AdType> = buildSet {
        // One banner factory yields both the banner and MREC formats.
        if (factories.banners.containsKey(network)) {
            add(AdType.AdView.Banner)
            add(AdType.AdView.MREC)
        }
        if (factories.interstitials.containsKey(network)) add(AdType.Interstitial)
        // App-open is claimed with either an app-open factory or an interstitial factory.
        if (factories.appOpens.containsKey(network) || factories.interstitials.containsKey(network)) add(AdType.AppOpen)
        if (factories.rewardedAds.containsKey(network)) add(AdType.Rewarded)
        if (factories.nativeAds.containsKey(network)) add(AdType.Native)
    }
}
