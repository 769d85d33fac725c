@file:JvmName("DebuggerActivityKt")

package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.debugger.DebuggerSnapshot

/**
 * Builds the root's Test Mode row. The value shows a requested override when it differs from the
 * applied state, otherwise the applied state. The row is tappable only when test mode can still be
 * requested: nothing is requested or applied and the SDK is not initializing.
 */
internal fun buildTestModeRow(
    snapshot: DebuggerSnapshot,
    onRequest: () -> Unit,
): DebuggerRow.Detail {
    val applied = snapshot.testModeEnabled
    val requested = snapshot.forceTestMode
    val initializing = snapshot.initStatus == DebuggerSnapshot.SdkInitStatus.Initializing
    // Requests are blocked once anything is requested, once test mode is applied, or during
    // initialization. A requested false also blocks a new request.
    val canRequest = requested == null && applied != true && !initializing
    return DebuggerRow.Detail(
        title = "Test Mode Enabled",
        value = when {
            // For example, requested=true with applied=false or null reads "true (requested)".
            // When requested equals applied, only the applied value is shown.
            requested != null && requested != applied -> "$requested (requested)"
            applied != null -> applied.toString()
            else -> "Unknown until initialized"
        },
        summary = when {
            // A pending restart outranks every other hint.
            snapshot.testModeRestartRequired -> "Restart the app to apply"
            initializing -> "Initializing"
            canRequest -> when (snapshot.initStatus) {
                DebuggerSnapshot.SdkInitStatus.Initialized -> "Tap to enable, then restart the app"
                else -> "Tap to request for the next initialization"
            }
            else -> null
        },
        onClick = onRequest.takeIf { canRequest },
    )
}
