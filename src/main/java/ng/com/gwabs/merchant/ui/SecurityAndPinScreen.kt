/*
 * Renders the security settings screen: a transaction PIN form, wallet status banners and device
 * unlock switches, all backed by a shared SaleViewModel. PIN input lives in local Compose state
 * and is checked twice: live, to show field errors and enable the button, and again on click
 * before vm.setMerchantTransactionPin is called. Whether the PIN is new or being changed decides
 * which proof is asked for: the current PIN, or the account password. Device switches and the
 * password and login-details buttons only forward to view-model methods or to the
 * onOpenLoginDetails callback; "Change Password & 2FA" opens a dialog for the account's own password
 * and Email 2FA. A private dialog asks for the account password again, then shows
 * saved login details while vm.loginDetailsUnlocked is true. TransactionPinPromptSheet is the
 * bottom sheet with its own keypad that confirms the transaction PIN, or walks through creating
 * one (enter, confirm, account password) when none is configured.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.clip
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
    var credentialsOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Banner and error are independent, so both can show at once; each Dismiss calls the same
        // vm.clearWalletMessages(), which this screen relies on to hide them.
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
                    TextButton(onClick = { vm.clearWalletMessages() }) { Text("Dismiss") }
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
                    TextButton(onClick = { vm.clearWalletMessages() }) { Text("Dismiss") }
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
                            previousPin = currentPin.takeIf { vm.pinConfigured && useCurrentPin && it.length in 4..6 },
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
                        onCheckedChange = vm::updateBiometricUnlockEnabled,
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
                    // Not gated on hardware; it reads vm.requireUnlockOnResume and stores changes
                    // through the view model.
                    Switch(
                        checked = vm.requireUnlockOnResume,
                        onCheckedChange = vm::updateRequireUnlockOnResume,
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
                OutlinedButton(onClick = { credentialsOpen = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Change Password & 2FA")
                }
            }
        }

        Spacer(Modifier.height(16.dp))
    }
    if (credentialsOpen) OwnCredentialsDialog(vm, onDismiss = { credentialsOpen = false })
}

/**
 * The signed-in account's password and Email 2FA (vm.updateOwnLoginDetails); turning 2FA off takes
 * the code vm.requestDisable2faCode mails. "Set / Reset via Email Code" runs the sign-in page's
 * app-login set-up instead (vm.requestAppLoginSetupCode, then Save: vm.completeAppLoginSetup). The
 * view model's answer shows in the dialog.
 */
@Composable
internal fun OwnCredentialsDialog(vm: SaleViewModel, onDismiss: () -> Unit) {
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var enable2fa by remember { mutableStateOf(vm.email2faEnabled) }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var viaEmail by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Password & Email 2FA") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = currentPassword, onValueChange = { currentPassword = it }, label = { Text("Current password") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = newPassword, onValueChange = { newPassword = it }, label = { Text("New password") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("Email 2FA", fontWeight = FontWeight.Medium)
                    Switch(checked = enable2fa, onCheckedChange = { enable2fa = it })
                }
                if (vm.email2faEnabled && !enable2fa) {
                    TextButton(onClick = { vm.requestDisable2faCode { _, msg -> message = msg } }, enabled = !vm.authBusy) { Text("Send code") }
                }
                TextButton(onClick = { message = null; viaEmail = true; vm.requestAppLoginSetupCode(vm.ownerEmail) }, enabled = !vm.authBusy) { Text("Set / Reset via Email Code") }
                if (viaEmail || vm.email2faEnabled && !enable2fa) {
                    OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("Code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                (message ?: vm.authError.takeIf { viaEmail } ?: vm.authInfo.takeIf { viaEmail })?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (viaEmail) vm.completeAppLoginSetup(vm.ownerEmail, code, newPassword.toCharArray(), enable2fa) {}
                    else vm.updateOwnLoginDetails(
                        currentPassword.takeIf { it.isNotEmpty() }?.toCharArray(),
                        newPassword.takeIf { it.isNotEmpty() }?.toCharArray(),
                        enable2fa,
                        code.ifBlank { null },
                    ) { _, msg -> message = msg }
                },
                enabled = !vm.authBusy,
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** This app signs in to its own control plane only; there is no cloud sign-in on other devices. */
internal const val SUPABASE_ALL_DEVICES = false

/**
 * Dialog that gates login details behind the account password: the typed password is checked off
 * the main thread, and on success the saved password is read and kept in local state. What is
 * shown switches on vm.loginDetailsUnlocked, and the countdown is worked out from
 * vm.loginDetailsExpiresAtMillis.
 */
@Composable
internal fun LoginDetailsDialog(vm: SaleViewModel, onDismiss: () -> Unit) {
    var currentPassword by remember { mutableStateOf("") }
    // Filled only after a successful check; it lives only as long as this dialog's composition.
    var visiblePassword by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Guards the confirm button so only one password check runs at a time.
    var busy by remember { mutableStateOf(false) }
    val expiresAt = vm.loginDetailsExpiresAtMillis
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Computed from a clock refreshed once a second; for example an expiry 30,500 ms ahead gives
    // 30, and an expiry already past is clamped to 0 instead of going negative.
    val secondsLeft = ((expiresAt - now) / 1000L).toInt().coerceAtLeast(0)

    // Restarts whenever the unlocked flag changes and keeps looping once a second until the
    // details lock again or the expiry time passes.
    LaunchedEffect(vm.loginDetailsUnlocked) {
        while (vm.loginDetailsUnlocked && vm.loginDetailsExpiresAtMillis > System.currentTimeMillis()) {
            now = System.currentTimeMillis()
            delay(1000)
        }
        now = System.currentTimeMillis()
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

// Bottom sheet that asks for the transaction PIN, or walks through creating one
// (enter, confirm, account password) when no PIN is configured yet.
@Composable
fun TransactionPinPromptSheet(
    title: String,
    subtitle: String,
    pinConfigured: Boolean,
    busy: Boolean,
    errorMessage: String?,
    onCreatePinAndProceed: (pin: String, accountPassword: String) -> Unit,
    onConfirmPin: (pin: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // These four states are keyed on pinConfigured, so when the caller flips that flag (for
    // example after a PIN is saved) they restart empty instead of carrying setup digits into the
    // confirm mode.
    var pinDigits by remember(pinConfigured) { mutableStateOf("") }
    var confirmDigits by remember(pinConfigured) { mutableStateOf("") }
    var accountPassword by remember(pinConfigured) { mutableStateOf("") }
    var creatingStepConfirm by remember(pinConfigured) { mutableStateOf(false) }
    // Not keyed on pinConfigured, so a local error survives a mode switch until the next key press
    // or Back clears it.
    var localError by remember { mutableStateOf<String?>(null) }

    // In setup mode the caller's title and subtitle are ignored in favour of fixed setup text.
    val sheetTitle = if (pinConfigured) title else "Create 4-Digit Transaction PIN"
    val sheetSubtitle = if (pinConfigured) {
        subtitle
    } else {
        "One-time setup to authorize transfers. After saving, your transaction proceeds automatically."
    }

    // onDismiss is wired both to the sheet itself and to the Cancel button at the end.
    MerchantBottomSheet(
        title = sheetTitle,
        subtitle = sheetSubtitle,
        onDismiss = onDismiss,
    ) {
        // Picks the buffer the dots and keypad edits act on: the confirmation buffer only in setup
        // step 2, otherwise pinDigits (setup step 1 and configured mode).
        val activeDigits = if (!pinConfigured && creatingStepConfirm) confirmDigits else pinDigits
        val helperText = when {
            !pinConfigured && !creatingStepConfirm -> "Step 1 of 2: Enter your new 4-digit PIN"
            !pinConfigured && creatingStepConfirm -> "Step 2 of 2: Re-enter 4-digit PIN to confirm"
            else -> "Enter your 4-digit or 6-digit Transaction PIN"
        }
        Text(
            text = helperText,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
        )
        
        // Dots (Progress Indicators)
        val maxDigits = if (pinConfigured && pinDigits.length > 4) 6 else 4
        // The dot count stays at 4 until a fifth digit is typed in configured mode, then becomes
        // 6; e.g. "1234" shows four filled dots, and "12345" shows six dots with five filled.
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A dot is filled when its index is below the active length, so dots fill left to
            // right; with 3 digits, indices 0–2 are filled.
            repeat(maxDigits) { index ->
                val isFilled = index < activeDigits.length
                Surface(
                    modifier = Modifier.size(16.dp),
                    shape = CircleShape,
                    color = if (isFilled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.5.dp, if (isFilled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
                ) {}
            }
        }

        // localError wins over the caller's errorMessage. Because every key press clears
        // localError, a non-null errorMessage from the caller shows again after the next tap
        // unless the caller clears it.
        val displayError = localError ?: errorMessage
        if (!displayError.isNullOrBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Text(
                    text = displayError,
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }

        // The labels double as commands: "CLR" and "⌫" are matched by exact string in the click
        // handler below, so changing a label means changing that comparison too.
        val keys = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("CLR", "0", "⌫"),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            keys.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each key has weight 1f inside its row, giving three equal-width columns per
                    // row.
                    row.forEach { key ->
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .clickable(enabled = !busy) {
                                    // Any key press, even one that changes nothing (such as ⌫ on
                                    // an empty buffer), clears the local error.
                                    localError = null
                                    if (key == "CLR") {
                                        // CLR empties only the active buffer; in setup step 2 the
                                        // validated first entry in pinDigits is kept.
                                        if (!pinConfigured && creatingStepConfirm) {
                                            confirmDigits = ""
                                        } else {
                                            pinDigits = ""
                                        }
                                    } else if (key == "⌫") {
                                        if (!pinConfigured && creatingStepConfirm) {
                                            // The isNotEmpty guard keeps backspace on an empty
                                            // buffer from reassigning state.
                                            if (confirmDigits.isNotEmpty()) confirmDigits = confirmDigits.dropLast(1)
                                        } else {
                                            if (pinDigits.isNotEmpty()) pinDigits = pinDigits.dropLast(1)
                                        }
                                    } else {
                                        // It's a digit key [0-9]
                                        if (!pinConfigured) {
                                            // Step 1 stops taking digits at four, and the fourth
                                            // digit advances the step by itself with no button
                                            // press.
                                            if (!creatingStepConfirm && pinDigits.length < 4) {
                                                pinDigits += key
                                                if (pinDigits.length == 4) {
                                                    // Validate the new PIN before moving to step 2
                                                    val guessabilityError = SaleViewModel.validateTransactionPin(pinDigits)
                                                    // A non-null result is treated as the message to
                                                    // show. The rejected entry is wiped so the user
                                                    // starts step 1 again; otherwise the sheet moves to
                                                    // step 2.
                                                    if (guessabilityError != null) {
                                                        localError = guessabilityError
                                                        pinDigits = ""
                                                    } else {
                                                        // Proceed to Step 2 confirmation
                                                        creatingStepConfirm = true
                                                    }
                                                }
                                            } else if (creatingStepConfirm && confirmDigits.length < 4) {
                                                // The confirmation is capped at four digits and is
                                                // not compared here; the match check happens only
                                                // when Save PIN is pressed.
                                                confirmDigits += key
                                            }
                                        } else {
                                            // Configured mode accepts up to six digits, but
                                            // Confirm is enabled only at exactly 4 or 6, so a
                                            // five-digit entry cannot be submitted.
                                            if (pinDigits.length < 6) {
                                                pinDigits += key
                                            }
                                        }
                                    }
                                },
                            shape = RoundedCornerShape(14.dp),
                            color = MaterialTheme.colorScheme.surface,
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(text = key, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        }

        // Setup step 1 shows no button because advancing is automatic; the password field and
        // buttons appear only in step 2.
        if (!pinConfigured) {
            // New PIN Confirmation Step in Wizard
            if (creatingStepConfirm) {
                OutlinedTextField(
                    value = accountPassword,
                    onValueChange = { accountPassword = it },
                    label = { Text("Account password") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !busy,
                    visualTransformation = PasswordVisualTransformation(),
                )

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Back returns to step 1 and clears everything, including the already
                    // validated first PIN, so the whole setup must be re-entered.
                    OutlinedButton(
                        onClick = {
                            creatingStepConfirm = false
                            confirmDigits = ""
                            pinDigits = ""
                            accountPassword = ""
                            localError = null
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Back")
                    }
                    // Enabled only with four confirmation digits and a non-blank password, so the
                    // blank-password branch is a second guard. On a mismatch, e.g. 1357 then 1358,
                    // only the confirmation is cleared; the step and password are kept.
                    Button(
                        onClick = {
                            if (confirmDigits != pinDigits) {
                                localError = "PINs do not match. Re-enter confirmation."
                                confirmDigits = ""
                                return@Button
                            }
                            if (accountPassword.isBlank()) {
                                localError = "Enter your account password to save your Transaction PIN."
                                return@Button
                            }
                            onCreatePinAndProceed(pinDigits, accountPassword)
                        },
                        enabled = !busy && confirmDigits.length == 4 && accountPassword.isNotBlank(),
                        modifier = Modifier.weight(1f),
                    ) {
                        // While busy, the label changes and the keypad, password field and Back
                        // are disabled, so the values passed to onCreatePinAndProceed cannot
                        // change during the save.
                        Text(if (busy) "Saving…" else "Save PIN")
                    }
                }
            }
        } else {
            // Standard Authorization Pin unlock
            Button(
                onClick = { onConfirmPin(pinDigits) },
                enabled = !busy && (pinDigits.length == 4 || pinDigits.length == 6),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                // The busy label mirrors the save button; pinDigits is locked while the caller
                // verifies, because the keypad is disabled too.
                Text(if (busy) "Verifying…" else "Confirm")
            }
        }

        // Cancel is disabled while busy, so a pending save or verification cannot be dismissed
        // from this button.
        TextButton(
            onClick = onDismiss,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Cancel")
        }
    }
}
