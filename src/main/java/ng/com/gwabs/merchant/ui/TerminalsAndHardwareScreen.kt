/*
 * Builds the Compose screen for terminal keys, printer and display settings, and registered
 * merchant devices, laid out as one scrolling column under a segmented tab bar. Every value shown
 * is read from SaleViewModel and from SoftPosEngine.status() each time the screen recomposes. The
 * buttons only call view-model actions or the two navigation callbacks, so the view model owns all
 * the state changes. The only state kept locally is the selected tab index, a nullable string
 * that is shared by every device row, and whether the activation-code sheet is open.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.output.PrinterSettings
import ng.com.gwabs.merchant.tms.MerchantDeviceItem
import ng.com.gwabs.softpos.sdk.SoftPosEngine

@Composable
fun TerminalsAndHardwareScreen(
    vm: SaleViewModel,
    onPreviewReceipt: () -> Unit,
    onOpenDeviceSetup: () -> Unit,
) {
    val engine   = SoftPosEngine.status()
    val identity = vm.tmsLab.identity
    // Blank when identity or its serial is null, and trimmed so that stray whitespace cannot stop
    // the case-insensitive match against registered devices further down.
    val currentSerial = identity?.deviceSerial?.trim().orEmpty()
    // The role decides whether the third tab exists; the list is remembered per permission value,
    // so it is rebuilt only when that value flips.
    val canManageDevices = AccessPolicy.canManageDevices(vm.remoteSessionRole)
    val tabs = remember(canManageDevices) {
        if (canManageDevices) {
            listOf("This Terminal", "Printer & Display", "Registered")
        } else {
            listOf("This Terminal", "Printer & Display")
        }
    }
    // The stored index is not reset when the tab list shrinks. For example, with tab = 2 and a
    // role that loses device rights, lastIndex becomes 1 and safeTab becomes 1, so the when below
    // never receives an index it cannot show.
    var tab  by remember { mutableIntStateOf(0) }
    val safeTab = tab.coerceIn(0, tabs.lastIndex)
    // Created once here rather than inside deviceRow, so all rows read and write the same holder
    // and its value survives recomposition and the reloading of the device list.
    val pendingReleaseFp = remember { mutableStateOf<String?>(null) }
    var codeOpen by remember { mutableStateOf(false) }
    var sdkAsked by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The bar receives the clamped index to highlight, but writes whatever index the user taps
        // straight into tab.
        GwabsSegmentedTabBar(tabs, safeTab, { tab = it })
        when (safeTab) {
            0 -> {
                // Examples: IDLE with a card key loaded shows Terminal Ready; READY without a PIN
                // key shows Keys Loaded; FAILED shows the view model's message, or Sync Needed
                // when that message is null.
                val keyExStatus = when (vm.keyExchangeState) {
                    KeyExchangeState.IDLE    -> if (engine.cardKeyLoaded) "Terminal Ready" else "Setup Pending"
                    KeyExchangeState.SYNCING -> "Syncing terminal keys…"
                    KeyExchangeState.READY   -> if (engine.pinKeyLoaded) "Terminal Ready" else "Keys Loaded"
                    KeyExchangeState.FAILED  -> vm.keyExchangeMessage ?: "Sync Needed"
                }
                // Any one of the three conditions is enough. For example, IDLE with only a PIN key
                // loaded still shows the READY pill.
                val terminalReady = vm.keyExchangeState == KeyExchangeState.READY
                    || engine.pinKeyLoaded || engine.cardKeyLoaded
                // The first non-null value wins: the active TID, then the diagnostic terminal's
                // TID, then the literal Unassigned.
                val displayTid = vm.activeTerminalId ?: vm.diagnosticTerminal?.terminalId ?: "Unassigned"
                GwabsFintechCard {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Text("This Terminal", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        StatusPill(if (terminalReady) "READY" else "PENDING", terminalReady)
                    }
                    HorizontalDivider()
                    GwabsKeyValueRow("Switch Profile", vm.activeProcessorLabel)
                    GwabsKeyValueRow("Device Serial", identity?.deviceSerial ?: "Unavailable", monospace = true)
                    // Shown only for managed activation, and only when there is a non-blank
                    // logical serial, so an empty row is never rendered.
                    if (vm.managedActivated && !vm.managedLogicalSerial.isNullOrBlank()) {
                        GwabsKeyValueRow("Terminal Logical Serial", vm.managedLogicalSerial.orEmpty(), monospace = true)
                    }
                    GwabsKeyValueRow("Terminal ID (TID)", displayTid, monospace = true)
                    GwabsKeyValueRow(
                        "Key Status", keyExStatus,
                        valueColor = if (vm.keyExchangeState == KeyExchangeState.FAILED) {
                            OneClickDebitRed
                        } else {
                            OneClickCreditGreen
                        },
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Button(
                            onClick = {
                                when {
                                    // Branch order sets precedence: when both managed and teasy
                                    // activation are true, only the managed key sync runs, always
                                    // with a forced fetch.
                                    vm.managedActivated -> vm.syncManagedTerminalKeys(force = true)
                                    vm.teasyActivated -> vm.verifyTeasyConnection()
                                    else -> vm.runStartupKeyExchange(force = true)
                                }
                            },
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = vm.partnerActivated &&
                                vm.keyExchangeState != KeyExchangeState.SYNCING,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = gwabsPrimaryCtaColor(),
                                contentColor = gwabsPrimaryCtaContentColor(),
                            ),
                        ) {
                            Text(buttonLabelOne(vm))
                        }
                        // Unlike the primary button, retry is not gated on partner activation or
                        // on the syncing state. It is the forced startup key exchange.
                        OutlinedButton(
                            onClick = { vm.runStartupKeyExchange(force = true) },
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                        ) { Text("Retry Key Exchange") }
                    }
                    // Navigation is left to the caller through the onOpenDeviceSetup callback;
                    // this screen only forwards the tap.
                    OutlinedButton(
                        onClick = onOpenDeviceSetup,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Open TMS Device Setup") }
                    // The SDK gateway's activation code and parameter sync; their answers are the banner.
                    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
                        OutlinedButton(onClick = { codeOpen = true; sdkAsked = true }, modifier = Modifier.weight(1f)) { Text("Activation Code") }
                        OutlinedButton(onClick = { vm.syncParameters(); sdkAsked = true }, modifier = Modifier.weight(1f)) { Text("Sync Parameters") }
                    }
                    if (sdkAsked) (vm.actionLoading ?: vm.statusBanner)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                if (codeOpen) ActivationCodeDialog(onDismiss = { codeOpen = false }, onSubmit = { vm.activate(it); codeOpen = false })
            }
            1 -> {
                GwabsFintechCard {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Text("Printer & Customer Display", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // The pill and the Customer Display row below both follow
                        // secondaryDisplayConnected, so they always agree.
                        StatusPill(if (vm.secondaryDisplayConnected) "DUAL SCREEN" else "SINGLE", vm.secondaryDisplayConnected)
                    }
                    HorizontalDivider()
                    GwabsKeyValueRow(
                        "Customer Display",
                        if (vm.secondaryDisplayConnected) "Connected (${vm.secondaryDisplayName ?: "Secondary Screen"})" else "Auto-activates on dual-screen POS hardware",
                        valueColor = if (vm.secondaryDisplayConnected) OneClickCreditGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Printer options are drawn by PrinterSettings with no arguments, inside the
                    // same card as the display status.
                    PrinterSettings()
                    OutlinedButton(
                        onClick = onPreviewReceipt,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Preview Receipt Template") }
                }
            }
            else -> {
                GwabsFintechCard {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        // The count in the title is the size of the list currently loaded, so it
                        // reads 0 until a refresh fills merchantDevices.
                        Text("Registered Terminals (${vm.merchantDevices.size})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // Refresh is disabled while walletBusy is true, which keeps overlapping
                        // device-list requests from being issued from this button.
                        TextButton(onClick = vm::refreshDevices, enabled = !vm.walletBusy) { Text(buttonLabelTwo(vm)) }
                    }
                    // walletBusy, walletError and walletBanner are checked independently, so the
                    // progress bar, the error surface and the banner surface can all appear at the
                    // same time.
                    if (vm.walletBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    vm.walletError?.let { Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = gwabsDebitBadgeBg()) { Text(it, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurface) } }
                    vm.walletBanner?.let { Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = gwabsCreditBadgeBg()) { Text(it, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurface) } }
                    // An empty list shows a hint instead of cards, which covers both no bound
                    // devices and a list that has not yet been fetched.
                    if (vm.merchantDevices.isEmpty()) {
                        Text("No bound devices loaded yet.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        vm.merchantDevices.forEach { dev ->
                            val isCurrentPhone = currentSerial.isNotEmpty() &&
                                dev.deviceSerial.equals(currentSerial, ignoreCase = true)
                            // The status match ignores case, so BOUND and bound both count as
                            // bound.
                            val isBound = dev.status.equals("BOUND", ignoreCase = true)
                            GwabsFintechCard(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.28f),
                                contentPadding = PaddingValues(14.dp),
                            ) {
                                // Each row receives the shared pendingReleaseFp holder and the
                                // view model, along with the two flags computed for that device.
                                deviceRow(dev, isBound, isCurrentPhone, pendingReleaseFp, vm)
                            }
                        }
                    }
                }
                // This second card is shown only on the registered tab, below the device list.
                GwabsFintechCard { FleetAdoptionPackagesSection() }
            }
        }
        // This trailing space keeps the last card off the bottom edge once the column has scrolled
        // to its end.
        Spacer(Modifier.height(16.dp))
    }
}

/** Label of the primary key button, naming the action the active processor takes. */
private fun buttonLabelOne(vm: SaleViewModel): String = when {
    vm.keyExchangeState == KeyExchangeState.SYNCING -> "Syncing…"
    vm.managedActivated -> "Sync Terminal Keys"
    vm.teasyActivated -> "Verify Teasy Connection"
    else -> "Refresh Terminal Keys"
}

/** Label of the device-list refresh button. */
private fun buttonLabelTwo(vm: SaleViewModel): String = if (vm.walletBusy) "Refreshing…" else "Refresh"

/**
 * One registered device: model, serial, status and who asked for and approved it. A device not
 * yet bound can be approved; a bound one can be released after a second confirming tap, which
 * pendingReleaseFp (shared by all rows) tracks.
 */
@Composable
private fun deviceRow(
    dev: MerchantDeviceItem,
    isBound: Boolean,
    isCurrentPhone: Boolean,
    pendingReleaseFp: MutableState<String?>,
    vm: SaleViewModel,
) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(
            dev.deviceModel.ifBlank { "Unknown device" } + if (isCurrentPhone) " (this phone)" else "",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        StatusPill(dev.status.uppercase(), isBound)
    }
    GwabsKeyValueRow("Serial", dev.deviceSerial.ifBlank { "—" }, monospace = true)
    GwabsKeyValueRow("Requested By", dev.requestedByEmail.ifBlank { "—" })
    if (dev.approvedBy.isNotBlank()) GwabsKeyValueRow("Approved By", dev.approvedBy)
    if (!isBound) {
        Button(
            onClick = { vm.approveMerchantDevice(dev.fingerprint) },
            enabled = !vm.walletBusy,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = gwabsPrimaryCtaColor(),
                contentColor = gwabsPrimaryCtaContentColor(),
            ),
        ) { Text("Approve Device") }
    } else if (pendingReleaseFp.value == dev.fingerprint) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = {
                    pendingReleaseFp.value = null
                    vm.releaseMerchantDevice(dev.fingerprint)
                },
                enabled = !vm.walletBusy,
                modifier = Modifier.weight(1f).height(44.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text("Confirm Release") }
            OutlinedButton(
                onClick = { pendingReleaseFp.value = null },
                modifier = Modifier.weight(1f).height(44.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text("Cancel") }
        }
    } else {
        OutlinedButton(
            onClick = { pendingReleaseFp.value = dev.fingerprint },
            enabled = !vm.walletBusy,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Release Device") }
    }
}

/** How further terminals join this business: they appear in the list above for approval. */
@Composable
private fun FleetAdoptionPackagesSection() {
    Text("Add More Terminals", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    HorizontalDivider()
    Text(
        "Install the app on the new phone or POS and sign in with the business email. The device then " +
            "appears above as pending, and an owner approves it before it can take payments.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
