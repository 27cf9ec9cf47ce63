/*
 * Composable function object that renders OutcomeActions for a finished sale. It passes the view
 * model, the Done outcome and the stored onRequestCharge callback. OutcomeActions offers the
 * confirmation retry while a CoT is pending, a new charge attempt for a recoverable outcome, the
 * receipt's print and share actions when a transaction was recorded, and a new sale.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.output.ReceiptActions

internal class OutcomeSection(
    private val vm: SaleViewModel,
    private val onRequestCharge: () -> Unit,
) : @Composable (SaleState.Done) -> Unit {
    @Composable
    override fun invoke(outcome: SaleState.Done) {
        OutcomeActions(vm, outcome, onRequestCharge)
    }
}

@Composable
private fun OutcomeActions(vm: SaleViewModel, outcome: SaleState.Done, onRequestCharge: () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (outcome.pendingCot != null) {
            OutlinedButton(
                onClick = vm::retryCheckoutCot,
                enabled = !outcome.cotRetrying,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text(if (outcome.cotRetrying) "Confirming…" else "Retry Confirmation") }
        }
        if (outcome.kind == OutcomeKind.RECOVERABLE) {
            OutlinedButton(
                onClick = onRequestCharge,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Try Again") }
        }
        outcome.txn?.let { ReceiptActions(it, outcome.reprint) }
        Button(
            onClick = vm::reset,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = gwabsPrimaryCtaColor(),
                contentColor = gwabsPrimaryCtaContentColor(),
            ),
        ) { Text("New Sale") }
    }
}
