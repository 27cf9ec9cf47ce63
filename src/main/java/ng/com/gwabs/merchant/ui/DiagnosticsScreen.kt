/*
 * Builds the merchant diagnostics screen in Jetpack Compose. A SaleViewModel supplies geofence,
 * terminal, partner and probe state, and the composables here turn it into cards. Plain helpers
 * map SDK error codes to merchant-facing sentences and list enabled accessibility services.
 * HardwareReadiness reads battery, NFC, location and permission state straight from Android system
 * services each time it composes. DiagnosticsScreen chooses which cards to show from a local tab
 * index and calls clearDiagnostics on the view model when it leaves composition.
 */
package ng.com.gwabs.merchant.ui

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.nfc.NfcManager
import android.os.BatteryManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.merchant.tms.DeviceGpsProvider
import ng.com.gwabs.softpos.sdk.ErrorCode

/**
 * Merchant-friendly service center: gateway + partner activation + card probe.
 */

internal val licenceTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)

/**
 * Gives each listed ErrorCode a short instruction for the merchant. Any code not listed falls to
 * the else branch, which embeds the enum constant's name in a generic "Check failed (...)"
 * message.
 */
internal fun diagnosticFailure(error: ErrorCode): String = when (error) {
    ErrorCode.NFC_DISABLED ->
        "Turn on NFC, then retry."
    ErrorCode.NFC_UNAVAILABLE ->
        "This phone cannot read contactless cards."
    ErrorCode.BUSY ->
        "Another card session is active."
    ErrorCode.TIMEOUT ->
        "The check timed out. Try again."
    ErrorCode.CANCELLED ->
        "Card probe cancelled."
    ErrorCode.DEVICE_NOT_TRUSTED ->
        "Device security checks prevented this operation."
    ErrorCode.TERMINAL_NOT_ACTIVATED ->
        "Activate this terminal to check the gateway."
    ErrorCode.GATEWAY_UNAVAILABLE ->
        "Could not reach the gateway."
    else ->
        "Check failed (${error.name})."
}

@Composable
internal fun CbnGeofenceCard(vm: SaleViewModel) {
    val context = LocalContext.current
    // The typed reason survives recomposition through remember but is lost when the card leaves
    // composition. Submitting does not clear it.
    var relocationReason by remember { mutableStateOf("") }

    val currentFix = vm.lastCapturedGeoFix
    val targetLat = vm.geofenceRegisteredLat
    val targetLng = vm.geofenceRegisteredLng
    // The distance exists only when the last fix and both registered coordinates are present. It
    // is measured with haversine from the pinned premises to the fix. If any of the three is null,
    // the distance is null and the GPS row omits the distance suffix.
    val distanceMeters = if (currentFix != null && targetLat != null && targetLng != null) {
        DeviceGpsProvider.haversineMeters(targetLat, targetLng, currentFix.latitude, currentFix.longitude)
    } else null

    GwabsFintechCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "CBN PoS Geofence & GPS",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // When the geofence is on, the pill shows the configured radius, for example "100m
            // FENCE". Otherwise it shows "OFF" in the inactive style.
            StatusPill(
                text = if (vm.geofenceEnabled) "${vm.geofenceRadiusMeters}m FENCE" else "OFF",
                positive = vm.geofenceEnabled,
            )
        }

        HorizontalDivider()

        GwabsKeyValueRow(
            label = "Policy",
            value = if (vm.geofenceEnabled) {
                "Active (${vm.geofenceRadiusMeters}m perimeter, CBN 001/003)"
            } else {
                "Disabled"
            },
        )

        // Both the registered flag and both coordinates are needed to show the pin. If the flag is
        // set but a coordinate is null, the pending text still appears. A non-null address is
        // appended after a middle-dot separator.
        val pinnedLabel = if (vm.geofenceRegistered && targetLat != null && targetLng != null) {
            // Locale.US keeps a decimal point whatever the device locale is. Six decimal places
            // are printed, for example 6.524379.
            val latStr = String.format(Locale.US, "%.6f", targetLat)
            val lngStr = String.format(Locale.US, "%.6f", targetLng)
            val addr = vm.geofenceRegisteredAddress?.let { " · $it" }.orEmpty()
            "$latStr, $lngStr$addr"
        } else {
            "Pending Admin geo-tag assignment"
        }
        GwabsKeyValueRow(label = "Pinned Premises", value = pinnedLabel)

        if (currentFix != null) {
            // Math.round on a Double yields a Long, so a distance of 123.6 renders as " · 124m
            // from premises".
            val distStr = distanceMeters?.let { " · ${Math.round(it)}m from premises" }.orEmpty()
            GwabsKeyValueRow(
                label = "Last GPS Fix",
                value = "${currentFix.formattedLat()}, ${currentFix.formattedLng()} " +
                    "(±${currentFix.accuracyMeters}m)" + (if (currentFix.mock) " [MOCK]" else "") + distStr,
            )
        } else {
            // Permission is checked only when there is no fix. This separates a missing
            // fine-location grant from a fix that simply has not been requested yet.
            val fineGranted = DeviceGpsProvider.hasFineLocation(context)
            GwabsKeyValueRow(
                label = "Last GPS Fix",
                value = if (!fineGranted) {
                    "Fine GPS permission required"
                } else {
                    "Not captured yet — tap Refresh GPS Fix"
                },
            )
        }

        if (vm.geofenceRelocationPending) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = gwabsPendingBadgeBg(),
            ) {
                Text(
                    text = "⏳ SECONDARY RELOCATION PENDING MANAGERIAL REVIEW",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = gwabsPendingBadgeText(),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }

        vm.geofenceMessage?.let { message ->
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        }

        // The reason is passed to submitGeoRelocationRequest exactly as typed, including when it
        // is empty.
        OutlinedTextField(
            value = relocationReason,
            onValueChange = { relocationReason = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("New Location Reason") },
            placeholder = { Text("e.g. Shop relocation from Branch A to Branch B") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both actions are disabled while geofenceBusy is true, so neither can be tapped
            // during an in-flight geofence operation.
            OutlinedButton(
                onClick = vm::refreshDeviceGps,
                modifier = Modifier.weight(1f).height(48.dp),
                enabled = !vm.geofenceBusy,
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Refresh GPS Fix")
            }
            Button(
                onClick = { vm.submitGeoRelocationRequest(relocationReason) },
                modifier = Modifier.weight(1f).height(48.dp),
                enabled = !vm.geofenceBusy,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = gwabsPrimaryCtaColor(),
                    contentColor = gwabsPrimaryCtaContentColor(),
                ),
            ) {
                Text("Submit Geo Request")
            }
        }
    }
}

/**
 * Every value here is a snapshot taken at composition time. No listener is registered, so battery
 * or NFC changes show only after the card recomposes.
 */
@Composable
internal fun HardwareReadiness(context: Context) {
    // Sticky broadcast: a null receiver just returns the last battery status.
    val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    // If the sticky intent is null, level and scale fall back to -1. That fails the later level >=
    // 0 && scale > 0 check, so the battery row is hidden.
    val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    val powered = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
    // A missing NfcManager or a null default adapter both lead to the "No reader" branch below.
    val nfc = context.getSystemService(NfcManager::class.java)?.defaultAdapter
    val location = context.getSystemService(LocationManager::class.java)
    val fineGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    val coarseGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    GwabsFintechCard {
        Text(
            text = "Device Readiness",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )

        HorizontalDivider()

        GwabsKeyValueRow(
            label = "NFC Adapter",
            value = when {
                nfc == null -> "No reader"
                nfc.isEnabled -> "Enabled"
                else -> "Disabled"
            },
        )

        // The branch order matters. A coarse-only grant reports the precise-GPS prompt even when
        // location services are on. Only with fine permission granted is isLocationEnabled
        // consulted, and a null LocationManager counts as disabled.
        val locationStatus = when {
            !fineGranted && !coarseGranted -> "Permission required"
            !fineGranted -> "Coarse only (enable Precise GPS)"
            location?.isLocationEnabled == true -> "Fine GPS permitted & active"
            else -> "GPS disabled"
        }
        GwabsKeyValueRow(label = "Location Services", value = locationStatus)

        // The percentage is computed as level * 100L / scale in Long arithmetic with truncating
        // division. For example, level 150 and scale 200 give 75, and level 1 and scale 3 give 33.
        if (level >= 0 && scale > 0) {
            GwabsKeyValueRow(
                label = "Battery",
                value = "${level * 100L / scale}% · " + (if (powered != 0) "External power" else "On battery"),
            )
        }
    }
}

/**
 * Returns one display string per enabled accessibility service of any feedback type. Any exception
 * from the manager query or mapping yields an empty list instead of propagating.
 */
internal fun enabledAccessibilityServiceLabels(context: Context): List<String> = runCatching {
    val manager = context.getSystemService(AccessibilityManager::class.java)
    manager
        ?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        .orEmpty()
        .mapNotNull { service ->
            val resolveInfo = service.resolveInfo
            // Label loading has its own runCatching, so one failing service falls back to its
            // package name instead of emptying the whole list. A blank label also falls back. If
            // both label and package are null, mapNotNull drops the entry.
            runCatching { resolveInfo?.loadLabel(context.packageManager)?.toString() }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: resolveInfo?.serviceInfo?.packageName
        }
        .distinct()
}.getOrDefault(emptyList())

@Composable
internal fun DiagnosticsScreen(
    vm: SaleViewModel,
    onRequestProbe: () -> Unit,
) {
    // Keyed on vm, so clearDiagnostics runs for the old view model when the screen leaves
    // composition or a different vm is passed in.
    DisposableEffect(vm) {
        onDispose { vm.clearDiagnostics() }
    }
    // Tab 0 shows terminal status cards, and any other index shows the probe tab. The index resets
    // to 0 whenever the screen re-enters composition.
    var selectedTab by remember { mutableIntStateOf(0) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            DiagnosticsTabs(selectedTab = selectedTab, onSelect = { selectedTab = it })
        }
        if (selectedTab == 0) {
            item { DiagnosticsTerminalCard(vm) }
            item { DiagnosticsGatewayCard(vm) }
            item { DiagnosticsNfcCard(vm) }
            item { DiagnosticsCardCheck(vm) }
            item { DiagnosticsActionsCard() }
            // The AIDs card is added only when a diagnostic terminal exists and its aids list is
            // non-empty.
            vm.diagnosticTerminal?.aids?.takeIf { it.isNotEmpty() }?.let { aids ->
                item { GwabsFintechCard { with(DiagnosticsAidsCard(aids)) { Content() } } }
            }
        } else {
            item { DiagnosticsProbeHeader(vm) }
            // The activation card shows only until partnerActivated is true. The probe card is
            // gated separately by canProbe, so both, either or neither may appear.
            if (!vm.partnerActivated) {
                item { PartnerActivationCard(vm) }
            }
            if (vm.canProbe) {
                item { ProbeCard(vm, onRequestProbe) }
            }
            // The TMS lab opens from here in lab-tools builds only (administrators, see selectTab).
            if (BuildConfig.LAB_TOOLS) item { OutlinedButton(onClick = { vm.selectTab(MerchantTab.TMS_LAB) }) { Text("TMS lab") } }
        }
        // Appended after the branch, so the summary card is the last item on both tabs.
        item { DiagnosticsSummaryCard() }
    }
}

/** Switches between the terminal status tab (0) and the card probe tab (1). */
@Composable
private fun DiagnosticsTabs(selectedTab: Int, onSelect: (Int) -> Unit) {
    GwabsSegmentedTabBar(
        tabs = listOf("Terminal Status", "Card Probe"),
        selectedIndex = selectedTab,
        onSelect = onSelect,
    )
}

/** Card title with a pill at the far end, shared by the cards below. */
@Composable
private fun DiagnosticsCardHeader(title: String, pill: String, positive: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        StatusPill(text = pill, positive = positive)
    }
}

/** The SDK's terminal readiness snapshot: identity, trust and parameter versions. */
@Composable
private fun DiagnosticsTerminalCard(vm: SaleViewModel) {
    val terminal = vm.diagnosticTerminal
    GwabsFintechCard {
        DiagnosticsCardHeader(
            title = "Terminal",
            pill = when {
                terminal == null -> "UNKNOWN"
                terminal.initialized && terminal.trusted -> "READY"
                else -> "NOT READY"
            },
            positive = terminal != null && terminal.initialized && terminal.trusted,
        )
        HorizontalDivider()
        if (terminal == null) {
            Text(
                "Terminal readiness has not been read yet.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            GwabsKeyValueRow("Terminal ID", terminal.terminalId ?: "Not assigned", monospace = true)
            GwabsKeyValueRow("Initialized", if (terminal.initialized) "Yes" else "No")
            GwabsKeyValueRow("Device Trusted", if (terminal.trusted) "Yes" else "No")
            GwabsKeyValueRow("Parameters Version", terminal.parametersVersion ?: "None", monospace = true)
            GwabsKeyValueRow("CA Keys Version", terminal.capkVersion ?: "None", monospace = true)
            terminal.capkExpiry?.let { GwabsKeyValueRow("CA Keys Expiry", it) }
            terminal.lastRefusal?.let {
                GwabsKeyValueRow("Last Refusal", it, valueColor = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/** The last gateway echo, with a button that runs a new check. */
@Composable
private fun DiagnosticsGatewayCard(vm: SaleViewModel) {
    val reading = vm.echo
    GwabsFintechCard {
        DiagnosticsCardHeader(
            title = "Gateway",
            pill = when (reading) {
                is DiagnosticReading.Result -> if (reading.value.switchEchoOk) "ONLINE" else "DEGRADED"
                is DiagnosticReading.Failed -> "FAILED"
                is DiagnosticReading.Pending -> "CHECKING"
                else -> "NOT CHECKED"
            },
            positive = reading is DiagnosticReading.Result && reading.value.switchEchoOk,
        )
        HorizontalDivider()
        when (reading) {
            is DiagnosticReading.Result -> {
                val echo = reading.value
                GwabsKeyValueRow("Status", echo.status)
                GwabsKeyValueRow("Switch", "${echo.activeSwitchConnector} (${echo.switchMode})")
                GwabsKeyValueRow(
                    "Switch Echo",
                    if (echo.switchEchoOk) "OK · ${echo.switchLatencyMs} ms" else "No reply",
                )
                GwabsKeyValueRow(
                    "Server Time",
                    Instant.ofEpochSecond(echo.serverTimeEpochSeconds)
                        .atZone(ZoneId.systemDefault())
                        .format(licenceTimeFormatter),
                )
                GwabsKeyValueRow(
                    "Capabilities",
                    if (echo.capabilities.isEmpty()) "None" else echo.capabilities.sorted().joinToString(),
                )
            }
            is DiagnosticReading.Failed -> Text(
                diagnosticFailure(reading.error),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            is DiagnosticReading.Pending -> Text(
                "Checking the gateway…",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> Text(
                "Not checked yet.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        OutlinedButton(
            onClick = vm::checkGateway,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = reading !is DiagnosticReading.Pending,
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("Check Gateway")
        }
    }
}

/** Reader hardware (NFC, location, battery) and the accessibility services that block card reads. */
@Composable
private fun LazyItemScope.DiagnosticsNfcCard(vm: SaleViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HardwareReadiness(LocalContext.current)
        AccessibilityItem(vm)
    }
}

/** The checks that gate card acceptance: the SDK licence and the CBN geofence. */
@Composable
private fun LazyItemScope.DiagnosticsCardCheck(vm: SaleViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        with(DiagnosticsLicenceItem(vm)) { Content() }
        CbnGeofenceCard(vm)
    }
}

/** Shortcuts to the system settings a merchant most often needs to fix a failed check. */
@Composable
private fun DiagnosticsActionsCard() {
    val context = LocalContext.current
    GwabsFintechCard {
        Text("Quick Fixes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedButton(
                onClick = { openSystemSettings(context, Settings.ACTION_NFC_SETTINGS) },
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("NFC Settings")
            }
            OutlinedButton(
                onClick = { openSystemSettings(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS) },
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Location Settings")
            }
        }
    }
}

/** Opens a system settings page, falling back to the main settings screen where it is missing. */
private fun openSystemSettings(context: Context, action: String) {
    val flags = Intent.FLAG_ACTIVITY_NEW_TASK
    runCatching { context.startActivity(Intent(action).addFlags(flags)) }
        .onFailure { runCatching { context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(flags)) } }
}

/** Which processor the probe tab talks to, and whether it is activated. */
@Composable
private fun DiagnosticsProbeHeader(vm: SaleViewModel) {
    GwabsFintechCard {
        DiagnosticsCardHeader(
            title = "Partner Processor",
            pill = if (vm.partnerActivated) "ACTIVATED" else "NOT ACTIVATED",
            positive = vm.partnerActivated,
        )
        HorizontalDivider()
        GwabsKeyValueRow("Processor", vm.activeProcessorLabel)
        GwabsKeyValueRow("Terminal ID", vm.activeTerminalId ?: "Not assigned", monospace = true)
        if (!vm.canProbe) {
            Text(
                "The card probe is available only in debug builds on supported devices.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Shown until a partner processor is activated; opens the activation screen. */
@Composable
private fun PartnerActivationCard(vm: SaleViewModel) {
    GwabsFintechCard {
        Text("Activate a Processor", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            "This terminal is not yet activated with a partner processor, so card payments cannot be routed.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Button(
            onClick = vm::openActivationScreen,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = gwabsPrimaryCtaColor(),
                contentColor = gwabsPrimaryCtaContentColor(),
            ),
        ) {
            Text("Open Terminal Activation")
        }
    }
}

/** One-shot card probe: the host starts the reader through [onRequestProbe]. */
@Composable
private fun ProbeCard(vm: SaleViewModel, onRequestProbe: () -> Unit) {
    val reading = vm.probe
    GwabsFintechCard {
        Text("Card Probe", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        HorizontalDivider()
        when (reading) {
            is DiagnosticReading.Result ->
                if (reading.value.isEmpty()) {
                    Text("The card returned no data.", style = MaterialTheme.typography.bodySmall)
                } else {
                    reading.value.forEach { line ->
                        Text(line, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                    }
                }
            is DiagnosticReading.Failed -> Text(
                diagnosticFailure(reading.error),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            is DiagnosticReading.Pending -> Text(
                "Hold a card to the back of the phone…",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> Text(
                "Reads a card's applications without charging it.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Button(
                onClick = onRequestProbe,
                modifier = Modifier.weight(1f).height(48.dp),
                enabled = reading !is DiagnosticReading.Pending,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = gwabsPrimaryCtaColor(),
                    contentColor = gwabsPrimaryCtaContentColor(),
                ),
            ) {
                Text("Probe Card")
            }
            OutlinedButton(
                onClick = vm::clearProbe,
                modifier = Modifier.weight(1f).height(48.dp),
                enabled = reading != null && reading != DiagnosticReading.Idle,
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(if (reading is DiagnosticReading.Pending) "Cancel" else "Clear")
            }
        }
    }
}

/** App build details, quoted when contacting support. */
@Composable
private fun DiagnosticsSummaryCard() {
    GwabsFintechCard {
        Text("App Build", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        HorizontalDivider()
        GwabsKeyValueRow("Version", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", monospace = true)
        GwabsKeyValueRow("Flavor", "${BuildConfig.FLAVOR} · ${BuildConfig.BUILD_TYPE}")
        Text(
            "Quote these details and the readings above when contacting support.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
