/*
 * Internal transfer: moves money between the main wallet and the business's sub-accounts through
 * vm.moveBetweenSubAccounts (owner only), authorised by the transaction PIN when one is set. The
 * outcome shows in the wallet banner or error; on success the moved reference is shown too.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InternalTransferScreen(vm: SaleViewModel) {
    // The wallet is fetched only when no hierarchy is loaded yet, so returning to this screen does
    // not refetch one already held.
    LaunchedEffect(Unit) { if (vm.walletHierarchy == null) vm.refreshWallet() }
    val h = vm.walletHierarchy
    // The main account comes first, then the sub-accounts. The list is empty until the hierarchy
    // arrives.
    val accounts = if (h == null) emptyList() else listOf(h.mainAccount) + h.subAccounts
    // An empty string here means nothing has been picked yet; fromId and toId below fill in
    // defaults.
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var secret by remember { mutableStateOf("") }
    // With nothing picked, the source is the first account, which is the main account.
    val fromId = from.ifBlank { accounts.firstOrNull()?.subAccountId.orEmpty() }
    // With nothing picked, the destination is the first account other than the source. For [main,
    // A, B] with nothing picked it is main → A; if A is then picked as source, it becomes A →
    // main. With a single account it is blank.
    val toId = to.ifBlank { accounts.firstOrNull { it.subAccountId != fromId }?.subAccountId.orEmpty() }
    // False while the hierarchy is null, so no PIN field shows before it loads.
    val pinConfigured = h?.pinConfigured == true
    // Text that does not parse gives null, and the Move button stays disabled.
    val amountMinor = nairaTextToMinor(amount)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = vm::navigateBack) { Text("← Back") }
        Text("Internal Transfer", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        WalletMessages(vm)
        // Fewer than two accounts means no transfer can be made; the hint says why.
        if (accounts.size < 2) {
            Text("Add a sub-account under Business Accounts to move money between accounts.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        GwabsFintechCard {
            Text("From", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Source chips show each account's available balance, so the user can see what can
                // be moved.
                accounts.forEach { a ->
                    FilterChip(selected = a.subAccountId == fromId, onClick = { from = a.subAccountId },
                        label = { Text("${a.label} ${formatNairaUi(a.availableMinor)}") })
                }
            }
            Text("To", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The source is left out of the destination chips, so the same account cannot be
                // picked on both sides from here.
                accounts.filter { it.subAccountId != fromId }.forEach { a ->
                    FilterChip(selected = a.subAccountId == toId, onClick = { to = a.subAccountId }, label = { Text(a.label) })
                }
            }
            GwabsNairaAmountField(value = amount, onValueChange = { amount = it }, label = "Amount")
            OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("Note") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // The PIN field appears only when a PIN is set. Input keeps digits only and at most
            // six of them.
            if (pinConfigured) {
                OutlinedTextField(
                    value = secret, onValueChange = { secret = it.filter(Char::isDigit).take(6) }, label = { Text("PIN") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
                )
            }
            // A blank note is sent as "Internal transfer", a blank PIN as null, and password is
            // always null. On success only the amount and PIN are cleared, so the accounts and
            // note stay for the next move. The button is enabled only for two different accounts,
            // a positive amount, no wallet call in flight and, when a PIN is set, at least four
            // digits.
            Button(
                onClick = {
                    val minor = amountMinor ?: return@Button
                    vm.moveBetweenSubAccounts(fromId, toId, minor, note.ifBlank { "Internal transfer" },
                        transactionPin = secret.ifBlank { null }, password = null, onSuccess = { amount = ""; secret = "" })
                },
                enabled = !vm.walletBusy && fromId.isNotBlank() && toId.isNotBlank() && fromId != toId &&
                    amountMinor != null && amountMinor > 0 && (!pinConfigured || secret.length >= 4),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Move") }
        }
    }
}
