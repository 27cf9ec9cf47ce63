/*
 * Send to bank: pays out of the main wallet or a sub-account to any bank account. The account is
 * verified first (the name comes back from the bank), then the transfer is authorised with the
 * transaction PIN, or with the password while no PIN is set, and sent through
 * vm.transferOutToBank (owner only). BankTransferFlow wires the screen to the view model.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import ng.com.gwabs.merchant.tms.BankVerifyOutcome
import ng.com.gwabs.merchant.tms.MerchantBankItem
import ng.com.gwabs.merchant.tms.MerchantPayoutItem
import ng.com.gwabs.merchant.tms.MerchantWalletHierarchySnapshot
import ng.com.gwabs.merchant.tms.MerchantWalletSnapshot

/** The bank transfer flow on the view model's wallet state. */
@Composable
fun BankTransferFlow(vm: SaleViewModel) {
    // Refreshes once on entry, and only when the wallet snapshot or the bank list is missing;
    // otherwise the loaded data is reused.
    LaunchedEffect(Unit) { if (vm.walletSnapshot == null || vm.walletBanks.isEmpty()) vm.refreshWallet() }
    // pinConfigured prefers the hierarchy's flag and falls back to vm.pinConfigured when no
    // hierarchy has loaded.
    BankTransferFlowScreen(
        walletSnapshot = vm.walletSnapshot,
        hierarchySnapshot = vm.walletHierarchy,
        banks = vm.walletBanks,
        verifyOutcome = vm.walletVerifiedBank,
        busy = vm.walletBusy,
        pinConfigured = vm.walletHierarchy?.pinConfigured ?: vm.pinConfigured,
        error = vm.walletError,
        banner = vm.walletBanner,
        onVerify = vm::verifyWalletBank,
        onTransfer = vm::transferOutToBank,
        onDismiss = vm::clearWalletMessages,
        onBack = vm::navigateBack,
    )
}

/**
 * Holds the form inputs locally and reads all wallet data from its parameters, so every action
 * goes out through a callback. The account must be verified before Send enables: the name, bank
 * and number sent all come from the verify outcome, not from the typed text. After a successful
 * send, the callback clears the amount and the secret.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BankTransferFlowScreen(
    walletSnapshot: MerchantWalletSnapshot?,
    hierarchySnapshot: MerchantWalletHierarchySnapshot?,
    banks: List<MerchantBankItem>,
    verifyOutcome: BankVerifyOutcome?,
    busy: Boolean,
    pinConfigured: Boolean,
    error: String?,
    banner: String?,
    onVerify: (bankCode: String, accountNumber: String) -> Unit,
    onTransfer: (
        sourceAccountId: String?, bankCode: String, accountNumber: String, accountName: String?, amountMinor: Long,
        narration: String, transactionPin: String?, password: String?, onSuccess: ((MerchantPayoutItem) -> Unit)?,
    ) -> Unit,
    onDismiss: () -> Unit,
    onBack: () -> Unit,
) {
    // Null means the main account; otherwise it is the chosen sub-account's id.
    var source by remember { mutableStateOf<String?>(null) }
    var bankCode by remember { mutableStateOf("") }
    var account by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var secret by remember { mutableStateOf("") }
    // Counts only when the outcome matches both the current bank and the current account. Changing
    // either one hides the name and disables Send until it is verified again.
    val verified = verifyOutcome?.takeIf { it.bankCode == bankCode && it.accountNumber == account }
    val amountMinor = nairaTextToMinor(amount)
    // The main account always comes first, so index 0 stands for it below.
    val sources = if (hierarchySnapshot == null) emptyList() else listOf(hierarchySnapshot.mainAccount) + hierarchySnapshot.subAccounts

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text("Send to Bank", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        (error ?: banner)?.let { message ->
            GwabsFintechCard(containerColor = if (error != null) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer) {
                Text(message)
                TextButton(onClick = onDismiss) { Text("Dismiss") }
            }
        }
        walletSnapshot?.let { GwabsKeyValueRow("Withdrawable", formatNairaUi(it.withdrawableMinor)) }
        GwabsFintechCard {
            // Source chips show only when at least one sub-account exists; otherwise the source
            // stays null, the main account.
            if (sources.size > 1) {
                Text("From", fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Index 0 maps to null rather than the main account's own id, so its chip
                    // matches the initial null source.
                    sources.forEachIndexed { i, a ->
                        val id = if (i == 0) null else a.subAccountId
                        FilterChip(selected = source == id, onClick = { source = id },
                            label = { Text("${a.label} ${formatNairaUi(a.availableMinor)}") })
                    }
                }
            }
            Text("Bank", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                banks.forEach { b -> FilterChip(selected = bankCode == b.code, onClick = { bankCode = b.code }, label = { Text(b.name) }) }
            }
            OutlinedTextField(
                value = account, onValueChange = { account = it.filter(Char::isDigit).take(10) }, label = { Text("Account") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedButton(onClick = { onVerify(bankCode, account) }, enabled = !busy && bankCode.isNotBlank() && account.length == 10) {
                Text("Verify")
            }
            verified?.let { Text(it.accountName, fontWeight = FontWeight.Bold) }
            GwabsNairaAmountField(value = amount, onValueChange = { amount = it }, label = "Amount")
            // The summary needs a verified account and a loaded snapshot. It uses the bank details
            // returned by verification.
            if (amountMinor != null && amountMinor > 0 && verified != null && walletSnapshot != null) {
                Text(
                    WithdrawalFlowHelper.buildSummary(amountMinor, walletSnapshot.payoutFlatMinor, verified.bankName, verified.accountNumber, verified.accountName),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("Note") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // One field holds either the PIN (digits only, up to six) or the password, depending
            // on pinConfigured.
            OutlinedTextField(
                value = secret,
                onValueChange = { secret = if (pinConfigured) it.filter(Char::isDigit).take(6) else it },
                label = { Text(if (pinConfigured) "PIN" else "Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The click re-checks the amount and the verification. A blank note becomes "Transfer
            // to " plus the verified name, and the secret goes as the PIN or as the password, with
            // the other set to null. On success, only the amount and secret are cleared, so the
            // source, bank, account and note stay filled in.
            Button(
                onClick = {
                    val minor = amountMinor ?: return@Button
                    val v = verified ?: return@Button
                    onTransfer(source, v.bankCode, v.accountNumber, v.accountName, minor, note.ifBlank { "Transfer to ${v.accountName}" },
                        secret.takeIf { pinConfigured }, secret.takeIf { !pinConfigured }) { amount = ""; secret = "" }
                },
                enabled = !busy && verified != null && amountMinor != null && amountMinor > 0 && secret.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Send") }
        }
    }
}
