/*
 * The quick-lock page the root shows instead of the shell while vm.quickLockActive: the signed-in
 * operator unlocks with the Transaction PIN (vm.unlockWithPin, checked by the server) or, where
 * fingerprint unlock is on and the phone has it, with the system biometric prompt
 * (vm.unlockWithBiometric); "Sign in with password" ends the quick lock (vm.openEmailSignInScreen).
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The lock page has two unlock paths, the PIN pad and the biometric prompt. Both report through
 * the view model, and this screen keeps only the local biometric error text.
 */
@Composable
internal fun QuickLockScreen(vm: SaleViewModel) {
    val context = LocalContext.current
    var biometricError by remember { mutableStateOf<String?>(null) }
    // Both conditions must hold for the fingerprint button to appear. The hardware check runs once
    // and is remembered, while the biometricUnlockEnabled flag is read again on every
    // recomposition.
    val canUseBiometric = vm.biometricUnlockEnabled && remember { BiometricAuthHelper.isHardwareAvailable(context) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Terminal locked", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        vm.activeCashier?.let { Text(it.name, style = MaterialTheme.typography.bodyMedium) }
        // The pad is disabled while pinBusy is set and shows quickLockError. The submitted PIN
        // arrives as a CharArray, which is copied into a String for unlockWithPin and then filled
        // with zero characters once that call returns.
        PinEntryPad(
            title = "Enter your Transaction PIN",
            submitLabel = "Unlock",
            enabled = !vm.pinBusy,
            errorMessage = vm.quickLockError,
            onSubmit = { pin ->
                vm.unlockWithPin(String(pin))
                pin.fill('\u0000')
            },
        )
        if (canUseBiometric) {
            // The tap clears any earlier biometric error before prompting. Success calls
            // unlockWithBiometric, and error text is kept in biometricError. The PIN fallback
            // callback does nothing, so the PIN pad above remains the way to unlock.
            OutlinedButton(onClick = {
                biometricError = null
                BiometricAuthHelper.authenticate(
                    context,
                    title = "Unlock terminal",
                    subtitle = vm.activeCashier?.name.orEmpty(),
                    onSuccess = vm::unlockWithBiometric,
                    onFallbackPin = {},
                    onError = { biometricError = it },
                )
            }) { Text("Use fingerprint") }
            biometricError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
        // Sign-in with password goes straight to openEmailSignInScreen, with no confirmation step.
        TextButton(onClick = vm::openEmailSignInScreen) { Text("Sign in with password") }
    }
}
