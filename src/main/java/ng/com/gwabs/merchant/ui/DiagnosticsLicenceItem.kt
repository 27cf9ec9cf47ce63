/*
 * Renders the SDK licence diagnostics card for a lazy list, combining a locally checked
 * LicenseStatus with refresh and heartbeat state read from SaleViewModel. A LaunchedEffect keyed
 * on the view model's licenseCheckTick runs a LicenseStatusLoader into remembered state, so the
 * card shows placeholders until the first check returns. The recheck button only calls
 * vm.refreshLicenseStatus; what is shown next comes from the view model's state.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.softpos.sdk.LicenseStatus

internal class DiagnosticsLicenceItem(private val vm: SaleViewModel) {

    @Composable
    fun LazyItemScope.Content() {
        val context = LocalContext.current
        // Safe cast: if the application is not a MerchantApp, app and controlHost are null and the
        // Control Server row shows "Not configured".
        val app = context.applicationContext as? MerchantApp
        val controlHost = app?.licenseControlHost
        val lastRefresh = vm.licenseRefresh
        // Held across recompositions; null means no check has finished yet, which hides the status
        // pill and shows "Checking…".
        val licenceState = remember { mutableStateOf<LicenseStatus?>(null) }
        val licence by licenceState

        // Reruns whenever licenseCheckTick changes, cancelling any check still running for the old
        // key, so an older check cannot overwrite the result of a newer one.
        LaunchedEffect(vm.licenseCheckTick) {
            LicenseStatusLoader(licenceState).load()
        }

        GwabsFintechCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "SDK Licence",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                licence?.let {
                    StatusPill(
                        text = if (it.verified) "VERIFIED" else "UNVERIFIED",
                        positive = it.verified,
                    )
                }
            }
            HorizontalDivider()
            // Copied into a local val because the delegated var cannot be smart-cast to non-null
            // inside the branch.
            val current = licence
            if (current == null) {
                GwabsKeyValueRow("Status", "Checking…", false)
            } else {
                GwabsKeyValueRow(
                    "Status",
                    if (current.verified) "Verified" else "Not verified",
                    false,
                )
                GwabsKeyValueRow("Detail", current.detail, false)
                GwabsKeyValueRow(
                    "Enabled Features",
                    if (current.enabledFeatures.isEmpty()) "None"
                    else current.enabledFeatures.joinToString { it.name },
                    false,
                )
                if (current.offlineLeaseActive) {
                    GwabsKeyValueRow("Offline Lease", "Active", false)
                }
            }
            GwabsKeyValueRow(
                "Last Refresh",
                lastRefresh?.let { (time, result) ->
                    val at = Instant.ofEpochMilli(time)
                        .atZone(ZoneId.systemDefault())
                        .format(licenceTimeFormatter)
                    "$result · $at"
                } ?: "Not attempted yet",
                false,
            )
            // Three states: null before any heartbeat, true when accepted, false otherwise.
            val hb = vm.lastHeartbeatAccepted
            GwabsKeyValueRow(
                "Last Heartbeat",
                when {
                    hb == null -> "Not sent yet"
                    hb -> "Accepted"
                    else -> "Not accepted (offline or refused)"
                },
                false,
            )
            GwabsKeyValueRow("Control Server", controlHost ?: "Not configured", true)
            OutlinedButton(
                onClick = { vm.refreshLicenseStatus() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Recheck Licence") }
        }
    }
}
