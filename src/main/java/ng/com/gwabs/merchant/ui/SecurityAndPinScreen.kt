/*
 * Renders the security settings screen: a transaction PIN form, wallet status banners and device
 * unlock switches, all backed by a shared SaleViewModel. PIN input lives in local Compose state
 * and is checked twice: live, to show field errors and enable the button, and again on click
 * before vm.setMerchantTransactionPin is called. Whether the PIN is new or being changed decides
 * which proof is asked for: the current PIN, or the account password. Device switches and the
 * password and login-details buttons only forward to view-model methods or to the
 * onOpenLoginDetails callback. A private dialog asks for the account password again, then shows
 * saved login details while vm.loginDetailsUnlocked is true.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Screen for creating or changing the merchant transaction PIN and managing device login security.
@Composable
fun SecurityAndPinScreen(vm: SaleViewModel, onOpenLoginDetails: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on the context, so the hardware check runs once per context rather than on every
    // recomposition; the result both disables the biometric switch and picks its subtitle.
    val bioHwAvailable = remember(ctx) { BiometricAuthHelper.isHardwareAvailable(ctx) }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    // Only matters once a PIN exists; it picks whether the current PIN or the account password is
    // shown and later sent as proof, and it starts on the PIN path.
    var useCurrentPin by remember { mutableStateOf(true) }
    var currentPin by remember { mutableStateOf("") }
    var currentPassword by remember { mutableStateOf("") }
    // Error set by the Save/Update click checks; every edit to any field and every chip switch
    // clears it, so a stale message never outlives the input that caused it.
    var localError by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Banner and error are independent, so both can show at once; each Dismiss calls the same
        // vm.clearBanners(), which this screen relies on to hide them.
        vm.walletBanner?.let { ok ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        ok,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { vm.clearBanners() }) { Text("Dismiss") }
                }
            }
        }
        vm.walletError?.let { err ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        err,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { vm.clearBanners() }) { Text("Dismiss") }
                }
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (vm.pinConfigured) "Change Transaction PIN" else "Create Transaction PIN",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = if (vm.pinConfigured) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer,
                    ) {
                        Text(
                            if (vm.pinConfigured) "PIN configured" else "No PIN saved",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            color = if (vm.pinConfigured) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                // A configured PIN offers two ways to prove identity; with no PIN yet, only the
                // password field below is shown.
                if (vm.pinConfigured) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        FilterChip(
                            selected = useCurrentPin,
                            onClick = {
                                useCurrentPin = true
                                localError = null
                            },
                            label = { Text("Use current PIN") },
                        )
                        FilterChip(
                            selected = useCurrentPin.not(),
                            onClick = {
                                useCurrentPin = false
                                localError = null
                            },
                            label = { Text("Use account password") },
                        )
                    }

                    // Both proof fields keep their text while hidden, so switching chips back
                    // restores what was typed, but only the selected one is sent on save.
                    if (useCurrentPin) {
                        OutlinedTextField(
                            value = currentPin,
                            onValueChange = { v ->
                                if (v.length <= 6 && v.all { it.isDigit() }) {
                                    currentPin = v
                                    localError = null
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Current PIN") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            singleLine = true,
                        )
                    } else {
                        OutlinedTextField(
                            value = currentPassword,
                            onValueChange = { currentPassword = it; localError = null },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Account password") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                    }
                } else {
                    OutlinedTextField(
                        value = currentPassword,
                        onValueChange = { currentPassword = it; localError = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Account password") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }

                // The current PIN is only passed along once it has a plausible length.
                val newErr =
                    if (newPin.isEmpty()) {
                        null
                    } else {
                        GwabsInputValidator.validateTransactionPin(
                            newPin,
                            0,
                            currentPin = currentPin.takeIf { vm.pinConfigured && useCurrentPin && it.length in 4..6 },
                        )
                    }
                val confirmErr =
                    when {
                        confirmPin.isEmpty() -> null
                        // Only flags a mismatch once something is typed; a partial entry such as
                        // "12" against "1234" already shows the message.
                        confirmPin != newPin -> "PINs do not match."
                        else -> null
                    }

                OutlinedTextField(
                    value = newPin,
                    onValueChange = { v ->
                        if (v.length <= 6 && v.all { it.isDigit() }) {
                            newPin = v
                            localError = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("New PIN") },
                    supportingText = { newErr?.let { Text(it) } },
                    isError = newErr != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = confirmPin,
                    onValueChange = { v ->
                        if (v.length <= 6 && v.all { it.isDigit() }) {
                            confirmPin = v
                            localError = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Confirm PIN") },
                    supportingText = confirmErr?.let { err -> { Text(err) } },
                    isError = confirmErr != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )

                localError?.let { msg -> Text(msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

                // The enabled rule below already requires a 4 or 6 digit PIN, a matching
                // confirmation of equal length and no live errors; for example a 5 digit PIN keeps
                // the button disabled.
                Button(
                    onClick = {
                        GwabsInputValidator.validateTransactionPin(
                            newPin,
                            0,
                            confirmPin,
                            currentPin.takeIf { vm.pinConfigured && useCurrentPin && it.length in 4..6 },
                        )?.let { err ->
                            localError = err
                            // Labelled return leaves only the onClick lambda; nothing is sent to
                            // the view model.
                            return@Button
                        }

                        if (vm.pinConfigured) {
                            // Stricter than the field, which accepts up to 6 digits: a 5 digit
                            // current PIN passes the input filter but is rejected here.
                            if (useCurrentPin && currentPin.trim().length !in listOf(4, 6)) {
                                localError = "Enter your current 4 or 6 digit PIN."
                                return@Button
                            }
                            // A blank password is only an error when changing an existing PIN on
                            // the password path; for a first PIN the blank password is simply sent
                            // as null.
                            if (!useCurrentPin && currentPassword.isBlank()) {
                                localError = "Enter your account password to reset your PIN."
                                return@Button
                            }
                        }

                        vm.setMerchantTransactionPin(
                            newPin.trim(),
                            if (vm.pinConfigured && useCurrentPin) currentPin.trim() else null,
                            if (!vm.pinConfigured || !useCurrentPin) currentPassword.trim().takeIf { it.isNotBlank() } else null,
                        ) {
                            // Trailing lambda clears every field and the local error when
                            // setMerchantTransactionPin invokes it; a call that never invokes it
                            // leaves the typed values in place.
                            newPin = ""
                            confirmPin = ""
                            currentPin = ""
                            currentPassword = ""
                            localError = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !vm.pinBusy && newPin.length in listOf(4, 6) && confirmPin.length == newPin.length && newErr == null && confirmErr == null,
                ) { Text(if (vm.pinConfigured) "Update PIN" else "Save PIN") }
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Device & Login Security",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Fingerprint Quick Unlock", fontWeight = FontWeight.Medium)
                        Text(
                            if (bioHwAvailable) "Use biometrics to unlock app or confirm transfers"
                            else "No biometric hardware enrolled on this device",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Disabled without biometric hardware, but still shows the stored
                    // vm.biometricUnlockEnabled value; changes go straight to the view model with
                    // no local state.
                    Switch(
                        checked = vm.biometricUnlockEnabled,
                        onCheckedChange = { vm.biometricUnlockEnabled = it },
                        enabled = bioHwAvailable,
                    )
                }
                HorizontalDivider()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Require Unlock After Minimize", fontWeight = FontWeight.Medium)
                        Text(
                            "Keeps active keys & cloud session alive without forcing full sign-out.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Not gated on hardware; it reads and writes vm.requireUnlockOnResume
                    // directly.
                    Switch(
                        checked = vm.requireUnlockOnResume,
                        onCheckedChange = { vm.requireUnlockOnResume = it },
                    )
                }
                HorizontalDivider()

                // This screen only fires the callback; showing login details is left to the
                // caller.
                OutlinedButton(onClick = onOpenLoginDetails, modifier = Modifier.fillMaxWidth()) {
                    Text("View Login Details")
                }
                OutlinedButton(onClick = { vm.changePassword() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Change Password in Browser")
                }
            }
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Dialog that gates login details behind the account password: the typed password is checked off
 * the main thread, and on success the saved password is read and kept in local state. What is
 * shown switches on vm.loginDetailsUnlocked, and the countdown is worked out from
 * vm.loginDetailsExpiresAtMillis.
 */
@Composable
private fun LoginDetailsDialog(vm: SaleViewModel, onDismiss: () -> Unit) {
    var currentPassword by remember { mutableStateOf("") }
    // Filled only after a successful check; it lives only as long as this dialog's composition.
    var visiblePassword by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Guards the confirm button so only one password check runs at a time.
    var busy by remember { mutableStateOf(false) }
    val expiresAt = vm.loginDetailsExpiresAtMillis
    // Computed at composition time; for example an expiry 30,500 ms ahead gives 30, and an expiry
    // already past is clamped to 0 instead of going negative.
    val secondsLeft = ((expiresAt - System.currentTimeMillis()) / 1000L).toInt().coerceAtLeast(0)

    // Restarts whenever the unlocked flag changes and keeps looping once a second until the
    // details lock again or the expiry time passes.
    LaunchedEffect(vm.loginDetailsUnlocked) {
        while (vm.loginDetailsUnlocked && vm.loginDetailsExpiresAtMillis > System.currentTimeMillis()) {
            delay(1000)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Merchant Login Details") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Locked state asks for the password; unlocked state replaces the field with the
                // countdown text.
                if (!vm.loginDetailsUnlocked) {
                    Text(
                        "For security, re-enter your account password to reveal password details for 60 seconds.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    OutlinedTextField(
                        value = currentPassword,
                        onValueChange = { currentPassword = it; error = null },
                        label = { Text("Current password") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    Text(
                        "Auto-hide in ${secondsLeft}s. Your current password remains secret; only temporary viewing is allowed.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Email and alias are shown in both states; only the password lines depend on
                // unlocking.
                Text("Gwabs Email: ${vm.ownerEmail}")
                Text("Gwabs login (alias): ${vm.ownerLoginAlias}")
                if (vm.loginDetailsUnlocked) {
                    Text("Visible password: $visiblePassword", fontFamily = FontFamily.Monospace)
                    // SUPABASE_ALL_DEVICES picks which explanation is shown: cloud sign-in details
                    // using the same email and revealed password, or an offline note.
                    if (SUPABASE_ALL_DEVICES) {
                        Text("Supabase login email: ${vm.ownerEmail}")
                        Text("Supabase login password: $visiblePassword", fontFamily = FontFamily.Monospace)
                        Text(
                            "Supabase two-factor auth (SMS/email OTP) is not supported on this app's login screen, so sign-in continues with the account password above. To turn off OTP for this project, disable phone sign-in and email auto-confirmation in the Supabase Authentication settings.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        Text(
                            "Cloud services are offline on this device. Supabase uses GwabsLoginProfile only when USE_SUPABASE_SUPABASE=true.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Text(
                        "This password view is temporary and uses the simulated-memory fallback unless native secure decryption is bound.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Shows either the blank-field message or the failure reason from the password
                // check.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            if (vm.loginDetailsUnlocked) {
                TextButton(onClick = onDismiss) { Text("Close") }
            } else {
                TextButton(
                    onClick = {
                        if (busy) return@TextButton
                        if (currentPassword.isBlank()) {
                            error = "Enter current password."
                            return@TextButton
                        }
                        busy = true
                        error = null
                        ng.com.gwabs.merchant.core.GwabsAppScope.launchIo {
                            val ok = vm.verifyPasswordForLoginDetails(currentPassword)
                            withContext(Dispatchers.Main) {
                                busy = false
                                if (ok) {
                                    visiblePassword = vm.readSavedOwnerPasswordForDisplay()
                                } else {
                                    // Prefers the view model's own error text, which the check may
                                    // have set, and falls back to a fixed message when there is
                                    // none.
                                    error = vm.walletError ?: "Password check failed."
                                }
                            }
                        }
                    },
                    enabled = !busy,
                ) { Text(if (busy) "Checking..." else "View for 60s") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Both states show the same label, and the button always calls onDismiss.
                Text(if (vm.loginDetailsUnlocked) "Cancel" else "Cancel")
            }
        },
    )
}
