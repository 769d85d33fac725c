package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillInventoryFlushHooks
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Internal SDK implementation - encapsulates all business logic.
 * It creates and owns all dependencies and services.
 *
 * @param scope CoroutineScope for SDK operations.
 * @param initService InitializationService for SDK initialization.
 * @param telemetryMetricsCollector SDK-lifetime self-telemetry collector.
 * @param ioDispatcher Dispatcher for background work.
 * @param mainDispatcher Dispatcher for listener callbacks.
 */
class CXSdk(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CXSdk"),
    private val initService: InitializationService = InitializationService(),
    private val telemetryMetricsCollector: TelemetryMetricsCollector =
        TelemetryMetricsCollector.instance,
    private val ioDispatcher: CoroutineDispatcher = ThreadUtils.ioDispatcher,
    private val mainDispatcher: CoroutineDispatcher = ThreadUtils.mainDispatcher
) {
    private val logger = CXLogger.forComponent("CXSdk")

    /**
     * Serializes initialization attempts.
     */
    internal val initMutex = Mutex()

    /**
     * Issued at claim time and stored in Initializing, so progress publishes from an older attempt
     * cannot touch a newer one's state.
     */
    private val attemptTokens = AtomicLong(0L)

    private val _initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)
    val initState = _initState.asStateFlow()

    /**
     * Internal SDK context, available when SDK is initialized.
     * Non-null only while [initState] is [InitializationState.Initialized].
     */
    val sdkContext: CXSdkContext?
        get() = (initState.value as? InitializationState.Initialized)?.sdkContext

    /**
     * Initialization generation, incremented on every fresh [performInitialization]
     * transaction and on [deinitialize], and checked after the context is built so
     * results of superseded attempts are dropped.
     */
    @Volatile
    private var initGeneration: Long = 0L

    /**
     * Active config service instance, set during initialization.
     */
    @Volatile
    private var activeConfigService: ConfigService? = null

    /**
     * Bid-token coalescer created by the active initialization, if any.
     * Released on failed or stale initialization and on deinitialize().
     */
    @Volatile
    private var activeBidTokenCoalescer: BidTokenCollectionCoalescer? = null

    /**
     * Flush hooks started on each successful initialization and stopped on [deinitialize].
     */
    @Volatile
    private var fillInventoryFlushHooks: FillInventoryFlushHooks? = null

    /**
     * Initializes the SDK with the provided configuration.
     */
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?
    ) {
        // Keeps only the application context, so an Activity passed in is not retained.
        val appContext = context.applicationContext
        warmUpDeviceSignals(appContext)
        // Claim right away, synchronously on the caller's thread.
        // Callers that lose the claim wait for the running attempt instead.
        val attempt = attemptTokens.incrementAndGet()
        // Only a caller that finds Uninitialized wins. The claim is made before launching, so of
        // two concurrent callers exactly one performs the work. The other waits in
        // awaitOrRestartInitialization.
        val claimedInit = _initState.compareAndSet(
            InitializationState.Uninitialized,
            InitializationState.Initializing(attempt, configuration.pluginVersion)
        )
        scope.launch {
            if (!claimedInit) {
                awaitOrRestartInitialization(appContext, configuration, listener)
                return@launch
            }
            initMutex.withLock {
                performInitialization(appContext, configuration, listener, attempt)
            }
        }
    }

    /**
     * Coordinator for a caller whose CAS to [InitializationState.Initializing] lost because another
     * attempt was already in flight:
     *
     * - Attempt that lands in [InitializationState.Initialized] → [listener] gets
     *   `onInitialized`.
     * - Attempt that lands in [InitializationState.Uninitialized] → this caller tries to
     *   start a fresh attempt with its own [listener]; if another caller claims it first,
     *   it keeps waiting.
     */
    private suspend fun awaitOrRestartInitialization(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?
    ) {
        while (true) {
            // Suspends until the running attempt settles. Each pass of the loop re-reads the
            // latest state, so a newer Initializing is simply waited out again.
            when (val state = initState.first { it !is InitializationState.Initializing }) {
                is InitializationState.Initialized -> {
                    notifyListener { listener?.onInitialized(state.configuration) }
                    return
                }
                InitializationState.Uninitialized -> {
                    // The attempt this caller waited for was reset; re-enter the init path.
                    val attemptId = attemptTokens.incrementAndGet()
                    val claimed = _initState.compareAndSet(
                        InitializationState.Uninitialized,
                        InitializationState.Initializing(attemptId, configuration.pluginVersion)
                    )
                    // If another waiting caller claimed first, the loop goes back to waiting on
                    // that attempt.
                    if (claimed) {
                        logger.i("Restarting initialization after state reset")
                        initMutex.withLock {
                            performInitialization(context, configuration, listener, attemptId)
                        }
                        return
                    }
                    // Another racing initialize() caller already restarted. Keep waiting.
                }
                is InitializationState.Initializing -> {
                    // A newer attempt has started. Re-wait.
                }
            }
        }
    }

    /**
     * Warms up cached device signals.
     */
    private fun warmUpDeviceSignals(appContext: Context) {
        CXDeviceSignalWarmUp.warmAll(appContext)
    }

    /**
     * Callers invoke via [initMutex]. The CAS to Initializing happens in [initialize]
     * on the caller's thread.
     *
     * [attempt] is the token issued by [initialize]; it tags every progressive
     * [InitializationState.Initializing] publish.
     */
    private suspend fun performInitialization(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
        attempt: Long
    ) {
        if (configuration.appKey.isBlank()) {
            logger.e("App key is blank or empty")
            // Resetting to Uninitialized wakes any waiting callers. Each of them then tries to
            // claim a fresh attempt with its own configuration and listener.
            _initState.value = InitializationState.Uninitialized
            notifyListener {
                listener?.onInitializationFailed(
                    CloudXErrorCode.INVALID_APP_KEY.toCloudXError()
                )
            }
            return
        }

        // Each fresh attempt advances the generation so results from attempts
        // cancelled by deinitialize() or superseded by a newer initialize()
        // are recognized as stale and dropped below.
        initGeneration += 1
        // Captured before the long suspend so it can be compared once the context is built;
        // deinitialize() increments the field outside initMutex.
        val generation = initGeneration

        val result: CXResult<CXSdkContext>
        val duration: Duration
        try {
            val startMark = TimeSource.Monotonic.markNow()
            result = initializeSdkContext(context, configuration, attempt)
            duration = startMark.elapsedNow()
        } catch (e: CancellationException) {
            // Only reset if we're still the current attempt.
            if (generation == initGeneration) _initState.value = InitializationState.Uninitialized
            throw e
        }
        // A deinitialize() or a newer attempt bumped the generation while the context was built.
        // That owner now controls initState, so only this attempt's coalescer is released. The
        // state, the listener and telemetry are left alone.
        if (generation != initGeneration) {
            val kind = if (result.isSuccess) "success" else "failure"
            logger.i("Discarding stale initialization $kind (generation $generation, current $initGeneration)")
            releaseBidTokenCoalescer()
            return
        }
        // Truncates, e.g. 1234.7 ms is reported as 1234.
        val durationMs = duration.inWholeMilliseconds
        // Recorded only for attempts still current. A blank app key returns earlier and records
        // nothing.
        trackSdkInit(durationMs, result.failureOrNull())

        when (result) {
            is CXResult.Success -> {
                val ctx = result.value
                logger.i("CloudX SDK initialization succeeded in ${durationMs}ms")
                val successState = InitializationState.Initialized(ctx)
                _initState.value = successState

                // Notify the listener before starting background work.
                notifyListener { listener?.onInitialized(successState.configuration) }

                // Started only after the listener has been told initialization succeeded.
                val hooks = FillInventoryFlushHooks(context).also { it.start() }
                fillInventoryFlushHooks = hooks

                // Set by the callback passed to initService during this attempt.
                activeConfigService?.startBackgroundRefresh()

                // This still runs under initMutex, so a later attempt waits until the initial
                // fetch returns.
                withContext(ioDispatcher) {
                    ctx.impressionForPublisherService?.ensureInitialFetch()
                }
            }
            
            is CXResult.Failure -> {
                val error = result.error
                logger.e(
                    "CloudX SDK initialization failed: ${error.formattedMessage}",
                    error.cause
                )
                _initState.value = InitializationState.Uninitialized
                // The coalescer created by the failed attempt would otherwise stay active with no
                // context owning it.
                releaseBidTokenCoalescer()
                notifyListener { listener?.onInitializationFailed(error) }
            }
        }

    }

    /**
     * Hops to [mainDispatcher] before invoking [block].
     */
    private suspend fun notifyListener(block: () -> Unit) =
        withContext(mainDispatcher) { block() }

    /**
     * Builds the SDK context on [ioDispatcher], publishing progress for [attempt].
     * Failures other than cancellation are returned as [CXResult.Failure].
     */
    private suspend fun initializeSdkContext(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        attempt: Long
    ): CXResult<CXSdkContext> {
        return try {
            var resolvedConfig: Config? = null
            withContext(ioDispatcher) {
                initService.initialize(
                    context,
                    configuration.appKey,
                    configuration.pluginVersion,
                    { svc -> activeConfigService = svc },
                    { c -> activeBidTokenCoalescer = c },
                    { registry ->
                        publishInitProgress(attempt) { it.copy(registry = registry) }
                    },
                    { factories ->
                        publishInitProgress(attempt) { it.copy(config = resolvedConfig, factories = factories) }
                    },
                    { resolvedConfig = it },
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so the broader Exception catch below does not turn cancellation into an
            // init failure.
            throw e
        } catch (e: Exception) {
            e.toCloudXError().toFailure()
        }
    }

    /**
     * Applies [transform] to [initState] while it is [InitializationState.Initializing]
     * for [attempt]; otherwise leaves the state unchanged.
     */
    private fun publishInitProgress(
        attempt: Long,
        transform: (InitializationState.Initializing) -> InitializationState.Initializing,
    ) {
        while (true) {
            val current = _initState.value
            val next = if (current is InitializationState.Initializing && current.attempt == attempt) {
                transform(current)
            } else {
                // Stale attempt or deinit — keep the current state.
                current
            }
            // Retries if another thread changed the state between the read and the swap. When the
            // attempt is stale, next equals current, so the swap succeeds at once and the loop
            // ends.
            if (_initState.compareAndSet(current, next)) return
        }
    }

    /**
     * Tracks one SDK init metric for this initialization attempt.
     */
    private fun trackSdkInit(
        durationMs: Long,
        error: CloudXError? = null,
    ) {
        telemetryMetricsCollector.track(
            TelemetryMetric.SdkInit(
                durationMs = durationMs,
                error = error?.let { toTelemetryError(it) },
            )
        )
    }

    /**
     * Deinitializes the SDK, releasing all resources.
     * Cancels all child coroutines of the SDK scope and resets the state to
     * [InitializationState.Uninitialized].
     */
    fun deinitialize() {
        logger.i("Deinitializing SDK")
        // Advance the generation so an in-flight attempt's result is recognized as stale.
        initGeneration += 1
        // Cancels in-flight init coroutines, whose results are then treated as stale because the
        // generation was just advanced.
        scope.coroutineContext.cancelChildren()
        CXDeviceSignalWarmUp.cancelPending()
        activeConfigService?.cancel()
        // sdkContext is read from initState, so these calls must stay before the reset to
        // Uninitialized below; after it they all see null and nothing is stopped.
        sdkContext?.configService?.cancel()
        sdkContext?.neftaService?.cancel()
        releaseBidTokenCoalescer()
        // The coalescer held by the context is cancelled separately from the one tracked for the
        // in-flight attempt.
        sdkContext?.bidTokenCoalescer?.cancel()
        CXLogger.resetHandlers()
        sdkContext?.metricsTelemetryTracker?.stop()
        sdkContext?.ilrdTracker?.stop()
        telemetryMetricsCollector.detachTracker()
        sdkContext?.privacyForwarder?.stopListening()
        ManualPrivacyState.clear()
        fillInventoryFlushHooks?.stop()
        fillInventoryFlushHooks = null
        AdUnitCoordinators.clearAll()
        // Done last, after every service reachable through sdkContext has been stopped.
        _initState.value = InitializationState.Uninitialized
        activeConfigService = null
    }

    /**
     * Cancels and clears the active bid-token coalescer, if any.
     */
    private fun releaseBidTokenCoalescer() {
        activeBidTokenCoalescer?.cancel()
        activeBidTokenCoalescer = null
    }

    companion object {
        /**
         * The default lazy is synchronized, so concurrent first accesses share one instance.
         */
        private val _instance: Lazy<CXSdk> = lazy { CXSdk() }

        /**
         * Singleton instance of CXSdk, created on first access.
         */
        val instance: CXSdk
            get() = _instance.value

        /**
         * Returns the instance only when it has already been created.
         */
        internal val instanceOrNull: CXSdk?
            get() = if (_instance.isInitialized()) _instance.value else null
    }
}
