/*
 * A dialog that collects a supervisor and a numeric PIN for one request and passes them to
 * onApprove. Three remembered values drive it: the selected supervisor id, the PIN text, and
 * whether Approve has been tapped. Approve is enabled only when a supervisor is chosen and the PIN
 * is not empty. Each tap sends the PIN as a CharArray, clears the field and lets the caller's
 * message appear.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import ng.com.gwabs.merchant.data.CashierAccount

/**
 * The supervisor's approval that a pending void or refund (SaleViewModel.approval) waits on: a
 * supervisor of this device and their PIN, handed to SaleViewModel.approve, which checks them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SupervisorApprovalDialog(
    request: SupervisorRequest,
    supervisors: List<CashierAccount>,
    message: String?,
    onApprove: (supervisorId: String, pin: CharArray) -> Unit,
    onDismiss: () -> Unit,
) {
    // Preselected only when exactly one supervisor exists; with none or several it stays null
    // until a chip is tapped. Being remembered without a key, it is not recomputed if the list
    // changes.
    var supervisorId by remember { mutableStateOf(supervisors.singleOrNull()?.id) }
    var pin by remember { mutableStateOf("") }
    // The answer to an Approve tapped here: the check in progress, then a refusal.
    var asked by remember { mutableStateOf(false) }
    // Tapping outside and Cancel both call onDismiss. The title says void when request.reference
    // is set and refund otherwise.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (request.reference != null) "Approve void" else "Approve refund") },
        text = {
            Column {
                Text("Amount: ${formatNairaUi(request.amount)}")
                FlowRow {
                    // Selection compares ids, so two accounts sharing an id would both show as
                    // selected.
                    supervisors.forEach { s ->
                        FilterChip(selected = supervisorId == s.id, onClick = { supervisorId = s.id }, label = { Text("${s.name} · ${s.role.name}") })
                    }
                }
                // Non-digits are dropped and only the first 12 digits are kept, so pasting
                // "12a34-5" leaves "12345".
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(12) },
                    label = { Text("Supervisor PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                // A message that was already set before any Approve here stays hidden. Nothing
                // resets asked, so later messages also show.
                if (asked) message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = supervisorId != null && pin.isNotEmpty(), onClick = {
                onApprove(supervisorId!!, pin.toCharArray())
                pin = ""
                asked = true
            }) { Text("Approve") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
