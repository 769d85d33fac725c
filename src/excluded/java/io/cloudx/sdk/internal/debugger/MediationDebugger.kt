/*
 * Exposes the Mediation Debugger to the host app: opening its screen, signalling when its data may
 * have changed, recording a test-mode request, and building a snapshot of SDK state. A screen
 * collects changes() and calls snapshot() again on each tick. requestTestMode() writes through
 * DebuggerTestModeStore and then bumps localRevision, which feeds changes(). Init state, privacy
 * flags and log level are read live on each call, not cached.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.debugger.ui.DebuggerActivity
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.initialization.adapterReadiness
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.TCFProvider
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

/**
 * Host-facing entry point for the Mediation Debugger.
 */
object MediationDebugger {

    private val logger: CloudXLogger = CXLogger.forComponent("MediationDebugger")

    private val builder = DebuggerSnapshotBuilder(BuildInfoProvider())

    /**
     * A getter, so each read asks CXSdk.getInstance() again rather than holding one flow.
     */
    private val initState: StateFlow<InitializationState>
        get() = CXSdk.getInstance().initState

    /**
     * Counter bumped only by requestTestMode(); collecting it in changes() also yields one tick at
     * once, since a StateFlow replays its current value.
     */
    private val localRevision = MutableStateFlow(0)

    /**
     * Only edits to these IAB preference keys wake changes(); other IAB keys are ignored.
     */
    private val CMP_ROW_KEYS = setOf("IABTCF_CmpSdkID", "IABTCF_TCString")

    fun show(context: Context) {
        logger.i("showMediationDebugger()")
        val intent = Intent(context, DebuggerActivity::class.java)
        // A non-Activity context (such as the application context) cannot start an Activity
        // without FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun changes(context: Context): Flow<Unit> {
        val appContext = context.applicationContext
        // transformLatest drops the old adapter-readiness stream when init state moves on; with no
        // readiness yet, one Unit is sent instead.
        return merge(
            initState.transformLatest { state ->
                emitAll(state.adapterReadiness?.revision?.map { } ?: flowOf(Unit))
            },
            ManualPrivacyState.changes,
            iabPreferenceChanges(appContext.createIabSharedPreferences(), CMP_ROW_KEYS),
            localRevision.map { },
        )
    }

    suspend fun requestTestMode(context: Context) {
        logger.i("requestTestMode()")
        val appContext = context.applicationContext
        withIOContext {
            DebuggerTestModeStore.instance(appContext)
                .requestActivation(TestModeAdaptersProvider.instance(appContext).loadedAdapterIds())
        }
        // Bumped after the IO write finishes, so a rebuild triggered by changes() sees the stored
        // request.
        localRevision.update { it + 1 }
    }

    suspend fun snapshot(context: Context): DebuggerSnapshot = withIOContext {
        val metadata = AdapterMetadataResolver.getInstance().resolve()
        val appInfo = try {
            AppInfoProvider.instance(context.applicationContext).getAppInfo()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            logger.w("App info unavailable", t)
            null
        }
        val testModeStore = DebuggerTestModeStore.instance(context.applicationContext)
        val tcf = TCFProvider.instance(context.applicationContext)

        builder.build(
            initState = initState.value,
            adapterMetadataList = metadata,
            appInfo = appInfo,
            tcfCmpSdkId = tcf.cmpSdkId(),
            tcfTcStringPresent = tcf.tcString() != null,
            userConsent = ManualPrivacyState.hasUserConsent,
            doNotSell = ManualPrivacyState.isDoNotSell,
            verboseLoggingEnabled = CXLogger.minLogLevel == CloudXLogLevel.VERBOSE,
            testModeStatus = testModeStore.peek(),
        )
    }
}
