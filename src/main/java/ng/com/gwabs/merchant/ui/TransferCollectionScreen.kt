/*
 * Renders the bank-transfer step of a sale from a SaleState.TransferCollection. While the payment
 * window is open it shows the account to pay into, and after expiry it shows a warning. A
 * remembered clock, updated once per second by an effect, decides the status pill text and which
 * instruction block appears. The composable only reads the caller's state and reports user actions
 * through onCheck and onLeave.
 */
package ng.com.gwabs.merchant.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun TransferCollectionScreen(
    state: SaleState.TransferCollection,
    onCheck: () -> Unit,
    onLeave: () -> Unit,
) {
    // The system back gesture goes through onLeave, the same callback as the Done button, so both
    // exits share one path.
    BackHandler(onBack = onLeave)
    val instructions = state.instructions
    // Holds whole seconds since the epoch, in the same unit as expiresAtEpochSeconds, and survives
    // recomposition. Integer division truncates, so 12_345_999 ms becomes 12_345 s.
    val nowEpochSeconds = remember { androidx.compose.runtime.mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on the expiry, so new instructions restart the countdown. When instructions are null
    // the effect returns at once, and the clock keeps its last value.
    LaunchedEffect(instructions?.expiresAtEpochSeconds) {
        instructions ?: return@LaunchedEffect
        val expiry = instructions.expiresAtEpochSeconds
        // Refreshing the clock before the loop keeps the first comparison from using the value
        // captured when the state was first remembered.
        nowEpochSeconds.longValue = System.currentTimeMillis() / 1000
        // Tick once per second until the instructions expire.
        while (nowEpochSeconds.longValue < expiry) {
            // The loop stops once the clock reaches the expiry, so the per-second recompositions
            // end with the window. Leaving composition cancels the delay.
            kotlinx.coroutines.delay(1_000)
            nowEpochSeconds.longValue = System.currentTimeMillis() / 1000
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        GwabsFintechCard {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text("Pay by Bank Transfer", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The pill reads AWAITING only when instructions exist and the window is still
                // open. Null instructions or an elapsed window both show CHECK.
                StatusPill(
                    if (instructions != null && nowEpochSeconds.longValue < instructions.expiresAtEpochSeconds) "AWAITING" else "CHECK",
                    false,
                )
            }

            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f)) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "Receipt details will be issued only after settlement is confirmed.",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            Text(state.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

            if (instructions != null) {
                HorizontalDivider()
                // This is a three-way choice. An open window with an account number shows the
                // details. An elapsed window shows the ended message whether or not an account
                // number exists. An open window without an account number falls through to the
                // unavailable message; for example, now=100, expiry=160 and accountNumber null
                // gives the third branch.
                if (nowEpochSeconds.longValue < instructions.expiresAtEpochSeconds && instructions.accountNumber != null) {
                    instructions.bankName?.let { GwabsKeyValueRow("Bank Name", it) }
                    // The enclosing condition already ensures accountNumber is non-null here, and
                    // the elvis only yields a String for the parameter.
                    GwabsKeyValueRow("Account Number", instructions.accountNumber ?: "", true, gwabsAmountAccentColor())
                    instructions.accountName?.let { GwabsKeyValueRow("Account Name", it) }
                    // Seconds are multiplied by 1000 because Date takes milliseconds. The label
                    // uses the default locale's date-time format.
                    val expiry = java.util.Date(instructions.expiresAtEpochSeconds * 1000)
                    val expiryLabel = java.text.DateFormat.getDateTimeInstance().format(expiry)
                    GwabsKeyValueRow("Expires At", expiryLabel)
                } else if (nowEpochSeconds.longValue >= instructions.expiresAtEpochSeconds) {
                    Text(
                        "The payment window has ended. Check the gateway for the final status.",
                        color = OneClickDebitRed,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        "Account instructions are unavailable. Check this collection again.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The spinner shows for the same flag that disables the check button, so onCheck
            // cannot fire again while a check is running.
            if (state.checking) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }

            Spacer(Modifier.height(4.dp))
            // The status check is offered only when a transaction is present.
            if (state.txn != null) {
                Button(
                    onClick = onCheck,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !state.checking,
                    shape = RoundedCornerShape(14.dp),
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = gwabsPrimaryCtaColor(),
                        contentColor = gwabsPrimaryCtaContentColor(),
                    ),
                ) { Text("Check Payment Status") }
            }

            // Done is always shown and enabled, even during a check, so the user can leave at any
            // time.
            OutlinedButton(
                onClick = onLeave,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Done") }
        }
    }
}
