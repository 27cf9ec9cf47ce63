/*
 * The device-setup sheet shown over the shell while vm.showDeviceSetup (opened after sign-in when
 * the phone needs attention, or from Terminals & Printers through vm.openDeviceSetup): the
 * readiness checks of readDeviceReadiness, "Activate terminal" for an owner whose terminal is not
 * activated (vm.openActivationScreen) and "Continue" (vm.closeDeviceSetup).
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun DeviceSetupSheet(vm: SaleViewModel) {
    // Draws nothing unless the sheet is requested, a cashier is signed in, the quick lock is off
    // and the activation screen is not showing, so the sheet never sits over the lock or
    // activation screen.
    if (!vm.showDeviceSetup || vm.activeCashier == null || vm.quickLockActive || vm.showActivationScreen) return
    val context = LocalContext.current
    // The report is rebuilt only when terminalActivated or online changes; any other change while
    // the sheet stays open is not re-read until one of these keys changes.
    val report = remember(vm.terminalActivated, vm.online) { readDeviceReadiness(context, vm) }
    // A scrim tap, back press or swipe calls closeDeviceSetup, the same action as Continue.
    MerchantBottomSheet(
        title = "Device setup",
        subtitle = if (report.canAcceptCardPayments) "This phone is ready for card payments." else "Some checks need attention before card payments.",
        onDismiss = vm::closeDeviceSetup,
    ) {
        report.items.forEach { item ->
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    Text(item.detail, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // A passed check shows a green "OK"; a failed check shows an amber pill reading
                // "Needed" when critical and "Check" otherwise.
                StatusPill(if (item.passed) "OK" else if (item.critical) "Needed" else "Check", positive = item.passed)
            }
        }
        // Shown only when the terminal is not activated and the session role may manage devices.
        if (!vm.terminalActivated && AccessPolicy.canManageDevices(vm.remoteSessionRole)) {
            Button(onClick = { vm.closeDeviceSetup(); vm.openActivationScreen() }, modifier = Modifier.fillMaxWidth()) { Text("Activate terminal") }
        }
        // Continue is always offered, so failing checks never trap the user in the sheet.
        OutlinedButton(onClick = vm::closeDeviceSetup, modifier = Modifier.fillMaxWidth()) { Text("Continue") }
    }
}
