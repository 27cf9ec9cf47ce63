/*
 * Builds the merchant diagnostics screen in Jetpack Compose. A SaleViewModel supplies geofence,
 * terminal, partner and probe state, and the composables here turn it into cards. Plain helpers
 * map SDK error codes to merchant-facing sentences and list enabled accessibility services.
 * HardwareReadiness reads battery, NFC, location and permission state straight from Android system
 * services each time it composes. DiagnosticsScreen chooses which cards to show from a local tab
 * index and calls releaseDiagnostics on the view model when it leaves composition.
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
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.time.format.DateTimeFormatter
import java.util.Locale
import ng.com.gwabs.merchant.tms.DeviceGpsProvider
import ng.com.gwabs.softpos.sdk.ErrorCode

/**
 * Merchant-friendly service center: gateway + partner activation + card probe.
 */

private val licenceTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)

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
                active = vm.geofenceEnabled,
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
                onClick = vm::requestGpsFix,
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
    // Keyed on vm, so releaseDiagnostics runs for the old view model when the screen leaves
    // composition or a different vm is passed in.
    DisposableEffect(vm) {
        onDispose { releaseDiagnostics(vm) }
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
                item { AidsCard(aids) }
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
        }
        // Appended after the branch, so the summary card is the last item on both tabs.
        item { DiagnosticsSummaryCard() }
    }
}
