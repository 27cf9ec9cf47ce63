/*
 * Renders a PIN sheet on MerchantBottomSheet with its own on-screen keypad instead of a system
 * keyboard. All typed digits, the setup step and the password live in local remembered state, and
 * they leave the composable only through onConfirmPin or onCreatePinAndProceed. In configured
 * mode, up to six digits go to onConfirmPin. In setup mode, a first four-digit entry is checked by
 * SaleViewModel.validateTransactionPin, then a confirmation entry and account password are
 * collected before saving. The caller's busy flag locks every input, and its errorMessage is shown
 * unless a local error overrides it.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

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
