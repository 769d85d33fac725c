/*
 * Builds the debugger's root screen: rows(snapshot) turns one DebuggerSnapshot into a flat list of
 * section headers and detail rows, which the DebuggerListActivity base class renders. The rows
 * cover app, SDK, privacy and ad state, then the networks grouped by bucket. summary() picks each
 * network row's text and tone: it checks built-in renderers first, then missing metadata, then
 * adapter compatibility, and only then the reason for the bucket. Tapping a row opens a child
 * screen through open(), which adds a network key only for network details. The Share item builds
 * a report from a new snapshot and hands it to a system chooser.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import io.cloudx.sdk.internal.debugger.DebuggerReportFormatter
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.debugger.debuggerKey
import io.cloudx.sdk.internal.debugger.versionLabel
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import kotlinx.coroutines.launch

/**
 * Mediation Debugger — root screen.
 */
internal class DebuggerActivity : DebuggerListActivity() {

    /** The root screen shows no Up button. */
    override val showsUpButton: Boolean = false

    /**
     * The title is fixed, and the snapshot argument is not used.
     */
    override fun screenTitle(snapshot: DebuggerSnapshot): String = "CloudX Mediation Debugger"

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // This is the only menu item added; onOptionsItemSelected matches its id and passes any
        // other id to the superclass.
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Share")
            .setIcon(android.R.drawable.ic_menu_share)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_SHARE) {
            share()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun share() {
        // The coroutine is tied to the activity's lifecycle, so it is cancelled if the activity is
        // destroyed before the chooser starts. The report reflects state at tap time, not the
        // snapshot the list was built from.
        lifecycleScope.launch {
            // The formatter gets the current time in epoch milliseconds along with the snapshot.
            val text = DebuggerReportFormatter.format(MediationDebugger.snapshot(this@DebuggerActivity), System.currentTimeMillis())
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "CloudX Mediation Debugger report")
                .putExtra(Intent.EXTRA_TEXT, text)
            startActivity(Intent.createChooser(send, "Share report"))
        }
    }

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> = buildList {
        add(section("APP INFO"))
        val app = snapshot.appInfo
        // A blank package name is treated as absent, the same as a null appInfo.
        add(detail("Package Name", app?.packageName?.takeIf { it.isNotBlank() }))
        add(detail("App Version", app?.let { it.versionLabel() }))
        add(detail("OS", "Android ${snapshot.device.osVersion} (API ${snapshot.device.apiLevel})"))
        add(detail("Device", "${snapshot.device.manufacturer} ${snapshot.device.model}"))
        // With a name, the account shows as "name (id)": for a name of Demo and an id of 42 it
        // reads "Demo (42)". Without a name it shows only the id.
        add(detail("Account", snapshot.accountName?.let { "$it (${snapshot.accountId})" } ?: snapshot.accountId))

        add(section("CLOUDX"))
        add(detail("SDK Version", snapshot.sdkVersion))
        // A null plugin version shows as "None".
        add(detail("Plugin Version", snapshot.pluginVersion ?: "None"))
        add(
            detail(
                "Initialization Status",
                when (snapshot.initStatus) {
                    // The text and the status below map the same three init states: NotInitialized
                    // gives Error, Initializing gives Warning and Initialized gives Ok. Both are
                    // exhaustive when expressions, so a new state will not compile until both are
                    // updated.
                    DebuggerSnapshot.SdkInitStatus.NotInitialized -> "Not initialized"
                    DebuggerSnapshot.SdkInitStatus.Initializing -> "Initializing"
                    DebuggerSnapshot.SdkInitStatus.Initialized -> "Initialized"
                },
                status = when (snapshot.initStatus) {
                    DebuggerSnapshot.SdkInitStatus.NotInitialized -> DebuggerRow.Status.Error
                    DebuggerSnapshot.SdkInitStatus.Initializing -> DebuggerRow.Status.Warning
                    DebuggerSnapshot.SdkInitStatus.Initialized -> DebuggerRow.Status.Ok
                },
            ),
        )
        add(detail("Verbose Logging On", yesNo(snapshot.verboseLogging)))

        add(section("PRIVACY"))
        // CMP: "None" when no IAB TCF data was found, otherwise its name or "Unknown"; without TCF
        // data, tapping the row explains what is missing.
        add(cmpRow(snapshot))
        // The manual consent flag is shown only when there is no TCF consent data.
        if (!snapshot.hasTcData) {
            // With emphasisWhen set to false, a "No" answer to consent is highlighted.
            add(complianceRow("Has User Consent", snapshot.manualHasUserConsent, emphasisWhen = false))
        }
        // "Do Not Sell" is highlighted when it is Yes, and it is shown whether or not TCF data
        // exists.
        add(complianceRow("\"Do Not Sell\"", snapshot.manualDoNotSell, emphasisWhen = true))

        add(section("ADS"))
        // The count is the number of ad units in the snapshot. The row has no value and opens the
        // ad units screen without a network key.
        add(detail("View Ad Units (${snapshot.adUnits.size})", null) { open(DebuggerAdUnitsActivity::class.java) })
        // buildTestModeRow attaches this callback only when test mode can still be requested. The
        // request runs in lifecycleScope, so it is tied to this activity.
        add(buildTestModeRow(snapshot) { lifecycleScope.launch { requestTestMode(activity = this@DebuggerActivity) } })

        // addBucket emits nothing for an empty bucket, so sections appear only when they have
        // networks, always in this order.
        addBucket("INCOMPLETE SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.Incomplete))
        addBucket("COMPLETED SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.Complete))
        addBucket("MISSING SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.Missing))
        addBucket("NON-CONFIGURED SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.NotConfigured))
    }

    /** Yes/No row whose value is emphasized when it equals [emphasisWhen]. */
    private fun complianceRow(title: String, value: Boolean?, emphasisWhen: Boolean) = DebuggerRow.Detail(
        title = title,
        value = yesNo(value) ?: "No value set",
        emphasizeValue = value == emphasisWhen,
    )

    /**
     * With a CMP name, that name is shown. Without one, the row reads "Unknown" if TCF data exists
     * and "None" otherwise. Only when TCF data is missing does the row get a Warning status and a
     * tap handler that shows the explanation dialog.
     */
    private fun cmpRow(snapshot: DebuggerSnapshot): DebuggerRow.Detail = DebuggerRow.Detail(
        title = "CMP (Consent Management Platform)",
        value = snapshot.cmpName ?: if (snapshot.hasTcData) "Unknown" else "None",
        status = DebuggerRow.Status.Warning.takeUnless { snapshot.hasTcData },
        onClick = { showMissingTcDataAlert() }.takeIf { !snapshot.hasTcData },
    )

    /** Explains the missing-TC-Data warning state. */
    private fun showMissingTcDataAlert() {
        // The OK button has a null listener, so it only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("TC Data Not Found")
            .setMessage(MISSING_TC_DATA_MESSAGE)
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }

    private fun MutableList<DebuggerRow>.addBucket(title: String, networks: List<DebuggerSnapshot.NetworkRow>) {
        if (networks.isEmpty()) return
        add(section(title))
        networks.forEach { add(networkRow(it)) }
    }

    private fun networkRow(row: DebuggerSnapshot.NetworkRow): DebuggerRow.Detail {
        val (summary, tone) = summary(row)
        // Status comes from the bucket alone, apart from the summary tone. For example, a Complete
        // network with an incompatible adapter gets an Ok status but an Error-toned summary.
        val status =  when (row.bucket) {
            DebuggerSnapshot.Bucket.Complete -> DebuggerRow.Status.Ok
            DebuggerSnapshot.Bucket.Incomplete -> DebuggerRow.Status.Error
            DebuggerSnapshot.Bucket.Missing -> DebuggerRow.Status.Error
            DebuggerSnapshot.Bucket.NotConfigured -> DebuggerRow.Status.Warning
        }
        // The trailing lambda is the tap handler, and debuggerKey() identifies the network to the
        // detail screen.
        return DebuggerRow.Detail(title = row.network.networkName, summary = summary, summaryTone = tone, status = status) {
            open(DebuggerNetworkDetailActivity::class.java, networkKey = row.network.debuggerKey())
        }
    }

    /** Summary text and tone shown under a network row. */
    private fun summary(row: DebuggerSnapshot.NetworkRow): Pair<String, DebuggerRow.Tone> {
        // Built-in renderers skip the metadata and compatibility checks; only an InitFailed reason
        // changes their text.
        if (row.isBuiltInRenderer) {
            return if (row.incompleteReason == DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed) {
                "Built-in renderer\nInitialization failed" to DebuggerRow.Tone.Error
            } else {
                "Built-in renderer" to DebuggerRow.Tone.Neutral
            }
        }
        // Without adapter metadata, the summary is "Adapter Missing" whatever the bucket.
        val metadata = row.metadata ?: return "Adapter Missing" to DebuggerRow.Tone.Error
        // For SDK 1.2 and adapter 1.2.0, base reads "SDK 1.2\nAdapter 1.2.0", and every later line
        // is appended to it.
        val base = "SDK ${metadata.networkSdkVersion}\nAdapter ${metadata.adapterVersion}"
        // Incompatible adapters read as a failure.
        when (val compatibility = row.compatibility) {
            // A null compatibility is treated the same as Compatible.
            null, AdapterCompatibility.Compatible -> {} // drop through to the bucket summary
            io.cloudx.sdk.internal.initialization.AdapterCompatibility.NoMetadataProvider ->
                return "$base\nIncompatible adapter (no metadata)" to DebuggerRow.Tone.Error
            is io.cloudx.sdk.internal.initialization.AdapterCompatibility.MinimumSdkNotMet ->
                return "$base\nRequires CloudX SDK >= ${compatibility.requiredSdkVersion}" to DebuggerRow.Tone.Error
            is io.cloudx.sdk.internal.initialization.AdapterCompatibility.AdapterApiVersionMismatch ->
                return "$base\nAdapter API ${compatibility.adapterApiVersion} != SDK ${compatibility.sdkAdapterApiVersion}" to DebuggerRow.Tone.Error
        }
        return when (row.bucket) {
            DebuggerSnapshot.Bucket.Incomplete -> {
                val reason = when (row.incompleteReason) {
                    DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed -> "Initialization failed"
                    DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats -> "No ad formats available"
                    DebuggerSnapshot.NetworkRow.IncompleteReason.ExcludedByConfigConflict -> "Disabled by a config conflict"
                    // A null incomplete reason falls back to the same text as InitializerMissing.
                    null,
                    DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing -> "Initializer not found"
                }
                "$base\n$reason" to DebuggerRow.Tone.Error
            }
            DebuggerSnapshot.Bucket.NotConfigured -> {
                // A not-configured network that shares an adapter names the other network;
                // otherwise the reason is the server config. Either way the tone is Neutral, not
                // Error.
                val fallbackReason = row.sharedAdapterWith?.let { "Same adapter as ${it.networkName}" }
                    ?: "Not in server config"
                "$base\n$fallbackReason" to DebuggerRow.Tone.Neutral
            }
            else -> base to DebuggerRow.Tone.Neutral
        }
    }

    /**
     * The intent is explicit to the given screen, and the network key extra is added only when a
     * key is passed.
     */
    private fun open(activity: Class<out DebuggerListActivity>, networkKey: String? = null) {
        val intent = Intent(this, activity)
        if (networkKey != null) intent.putExtra("io.cloudx.sdk.debugger.NETWORK_KEY", networkKey)
        startActivity(intent)
    }

    private companion object {
        // Options-menu item ids.
        const val MENU_SHARE = 1

        /**
         * This is the body text of the dialog shown from the CMP row when no TCF data exists.
         */
        const val MISSING_TC_DATA_MESSAGE =
            "No IAB TCF consent data was found on this device: the IABTCF_TCString preference is " +
                "not set. If a consent management platform is integrated, run the app in a GDPR region " +
                "and complete its consent flow, then reopen this screen.\n\n" +
                "Apps that use Google AdMob or Google Ad Manager must use a Google-certified CMP:\n" +
                "https://support.google.com/admob/answer/13554116"
    }
}
