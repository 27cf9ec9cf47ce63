/*
 * Business accounts: the wallet (balances, limits, KYC tier and the ledger with its search), the
 * sub-accounts (SubAccountChips narrow the ledger to one account's movements, MerchantAccountRow
 * shows the account number to pay into, and a branch sub-account can be added), the withdrawal to
 * the settlement bank (WithdrawalFlowHelper key and summary, vm.withdrawFromWallet), KYC tier 1
 * and document upload, and the settlement bank (verify, then save with the password). A chosen
 * sub-account sweeps to the main account and keeps its sweep settings; the reconciliation follows. The two
 * transfer sections open their own flows through vm.openAccounts.
 */
package ng.com.gwabs.merchant.ui

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.tms.MerchantSubAccountItem
import ng.com.gwabs.merchant.tms.MerchantWalletSnapshot

/**
 * Composes the accounts page: it asks the view model for a wallet refresh once, then lays out a
 * header with a Refresh button, the section tab bar and the wallet messages. After that it shows
 * either the settlement bank section alone or the wallet, sub-account, withdrawal and KYC cards
 * for any other value of vm.accountsTab. Every card reads vm state directly, so a refresh that
 * replaces the snapshot redraws all of them.
 */
@Composable
fun AccountsScreen(vm: SaleViewModel) {
    // LaunchedEffect keyed on Unit runs once each time this screen enters composition, not on
    // every recomposition; later reloads come only from the Refresh button or from calls the cards
    // make.
    LaunchedEffect(Unit) { vm.refreshWallet() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Business Accounts", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Disabled while walletBusy, so a second refresh can't be clicked while a wallet call
            // is still running.
            TextButton(onClick = vm::refreshWallet, enabled = !vm.walletBusy) { Text("Refresh") }
        }
        // Labels, the selected index and sections[i] all come from the same enum order, so the
        // index the tab bar reports maps back to the right tab.
        val sections = AccountsSectionTab.entries
        // Tabs other than the two transfer ones only change the section shown in place through
        // vm.selectAccountsSection.
        GwabsSegmentedTabBar(
            tabs = sections.map { it.label },
            selectedIndex = sections.indexOf(vm.accountsTab),
            onSelect = { i ->
                val s = sections[i]
                if (s == AccountsSectionTab.INTERNAL_TRANSFER || s == AccountsSectionTab.SEND_TO_BANK) vm.openAccounts(s)
                else vm.selectAccountsSection(s)
            },
        )
        // The busy bar and any message sit above whichever section is showing, so errors from any
        // card appear in one place.
        WalletMessages(vm)
        // Only SETTLEMENT_BANK swaps the whole body; every other tab value renders the same four
        // wallet cards.
        when (vm.accountsTab) {
            AccountsSectionTab.SETTLEMENT_BANK -> SettlementBankSection(vm)
            else -> {
                WalletOverview(vm)
                SubAccountsSection(vm)
                WithdrawSection(vm)
                KycSection(vm)
            }
        }
    }
}

/** Busy bar, then the wallet banner or error with a dismiss. */
@Composable
internal fun WalletMessages(vm: SaleViewModel) {
    // The progress bar is drawn independently of the message, so both can show at once.
    if (vm.walletBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // The error wins over the banner: with error "x" and banner "y", only "x" shows, on the error
    // colours. When both are null the function returns here and no card is drawn.
    val message = vm.walletError ?: vm.walletBanner ?: return
    GwabsFintechCard(
        containerColor = if (vm.walletError != null) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Text(message)
        TextButton(onClick = vm::clearWalletMessages) { Text("Dismiss") }
    }
}

/**
 * Draws the wallet card from vm.walletSnapshot: a placeholder when no snapshot has loaded, else
 * the available balance in large type and the other balances, the KYC tier and both limits as
 * rows. Every amount is in minor units and formatted by formatNairaUi.
 */
@Composable
private fun WalletOverview(vm: SaleViewModel) {
    val w = vm.walletSnapshot
    GwabsFintechCard {
        Text("Wallet", fontWeight = FontWeight.Bold)
        if (w == null) {
            Text("Wallet not loaded yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The labelled return leaves only the card's content lambda, so the card still draws
            // with its title and the placeholder.
            return@GwabsFintechCard
        }
        Text(formatNairaUi(w.availableMinor), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        GwabsKeyValueRow("Withdrawable", formatNairaUi(w.withdrawableMinor))
        GwabsKeyValueRow("Pending", formatNairaUi(w.pendingMinor))
        GwabsKeyValueRow("Held", formatNairaUi(w.heldMinor))
        // consolidatedAvailableMinor is shown as given by the snapshot; it is not summed here from
        // the sub-accounts.
        GwabsKeyValueRow("All accounts", formatNairaUi(w.consolidatedAvailableMinor))
        GwabsKeyValueRow("KYC tier", w.kycTier)
        GwabsKeyValueRow("Single limit", formatNairaUi(w.singleLimitMinor))
        GwabsKeyValueRow("Daily limit", formatNairaUi(w.dailyLimitMinor))
    }
}

/**
 * Draws the sub-account card, then the sweep card for the chosen sub-account and the
 * reconciliation card. The chosen account is held only in the local selected state as a
 * subAccountId. An empty string means the main account, which switches the balance row to the main
 * account and the ledger to the wallet's own entries.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SubAccountsSection(vm: SaleViewModel) {
    val h = vm.walletHierarchy
    // Passed as MutableState into SubAccountChips, which can write it. It is remembered without a
    // key, so it survives hierarchy reloads. If the chosen id later vanishes from the hierarchy,
    // the balance row falls back to the main account while the ledger still filters on the old id
    // and lists nothing.
    val selected = remember { mutableStateOf("") }
    // Handed to MerchantAccountRow together with the clipboard. It lives here so it outlasts
    // recompositions of that row.
    val copied = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    var name by remember { mutableStateOf("") }
    GwabsFintechCard {
        Text("Accounts", fontWeight = FontWeight.Bold)
        if (h != null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { SubAccountChips(selected, h.subAccounts) }
            // Falls back to the main account whenever no sub-account matches, which includes the
            // empty selection.
            val account = h.subAccounts.firstOrNull { it.subAccountId == selected.value } ?: h.mainAccount
            GwabsKeyValueRow(account.label, formatNairaUi(account.availableMinor))
            // The account-number card appears only when the chosen account has a non-blank virtual
            // account number.
            if (account.virtualAccountNumber.isNotBlank()) {
                GwabsFintechCard(containerColor = MaterialTheme.colorScheme.primary, contentPadding = PaddingValues(0.dp)) {
                    // MerchantAccountRow returns a composable lambda, and the trailing () invokes
                    // it at once inside the card.
                    MerchantAccountRow(clipboard, account.virtualAccountNumber, account.virtualBankName, copied)()
                }
            }
        }
        // The ledger: the main wallet's entries, or the chosen sub-account's movements.
        OutlinedTextField(
            value = vm.ledgerSearch,
            onValueChange = vm::updateLedgerSearch,
            label = { Text("Search") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The query is trimmed and matched case-insensitively, so " abc " finds reference
        // "TXN-ABC1". An empty query keeps every row.
        val q = vm.ledgerSearch.trim()
        // With no sub-account chosen, the list is the wallet snapshot's ledger, matched on
        // reference or description and cut to the first 30 entries. Otherwise it is the
        // hierarchy's recentMovements for that id, matched on reference or counterparty label,
        // with no cap.
        if (selected.value.isBlank()) {
            vm.walletSnapshot?.ledger.orEmpty()
                .filter { q.isEmpty() || it.reference.contains(q, true) || it.description.contains(q, true) }
                .take(30)
                .forEach { GwabsKeyValueRow("${it.entryType} · ${it.reference}", formatNairaUi(it.amountMinor)) }
        } else {
            // Only a direction of exactly "CREDIT" is formatted as a credit; any other direction
            // string gets the other sign.
            h?.recentMovements.orEmpty()
                .filter { it.subAccountId == selected.value }
                .filter { q.isEmpty() || it.reference.contains(q, true) || it.counterpartyLabel.contains(q, true) }
                .forEach { GwabsKeyValueRow("${it.category} · ${it.reference}", formatNairaSigned(it.amountMinor, it.direction == "CREDIT")) }
        }
        // The new sub-account name is local to this card and is not checked before sending.
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The field is cleared right after createBranchSubAccount returns, whatever the outcome of
        // the request.
        OutlinedButton(onClick = { vm.createBranchSubAccount(name); name = "" }, enabled = !vm.walletBusy) { Text("Add sub-account") }
    }
    // The sweep card shows only while a sub-account is chosen and that id is still in the
    // hierarchy.
    h?.subAccounts?.firstOrNull { it.subAccountId == selected.value }?.let { SubAccountSweep(vm, it) }
    // Shown whenever the view model holds a reconciliation, whatever account is selected. All six
    // figures are displayed as received, with nothing computed here.
    vm.subAccountReconciliation?.let { r ->
        GwabsFintechCard {
            Text("Reconciliation", fontWeight = FontWeight.Bold)
            GwabsKeyValueRow("Main account", formatNairaUi(r.mainAvailableMinor))
            GwabsKeyValueRow("Sub-accounts", formatNairaUi(r.subAccountsTotalMinor))
            GwabsKeyValueRow("Card credits", formatNairaUi(r.totalCardCreditsMinor))
            GwabsKeyValueRow("Swept to main", formatNairaUi(r.totalSweptToMainMinor))
            GwabsKeyValueRow("Transfers out", formatNairaUi(r.totalTransferOutMinor))
            GwabsKeyValueRow("Discrepancy", formatNairaUi(r.discrepancyMinor))
        }
    }
}

/** The chosen sub-account's sweep to the main account and its sweep settings. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SubAccountSweep(vm: SaleViewModel, account: MerchantSubAccountItem) {
    // Every field is keyed on subAccountId, so choosing another sub-account resets the amount,
    // PIN, password, threshold and device PIN to empty. One account's inputs are never carried
    // over to the next.
    var amount by remember(account.subAccountId) { mutableStateOf("") }
    var pin by remember(account.subAccountId) { mutableStateOf("") }
    var password by remember(account.subAccountId) { mutableStateOf("") }
    // Also keyed on sweepMode, so a reload that brings a different saved mode resets the chips to
    // it. Until then, an unsaved chip choice is kept.
    var mode by remember(account.subAccountId, account.sweepMode) { mutableStateOf(account.sweepMode) }
    var threshold by remember(account.subAccountId) { mutableStateOf("") }
    var devicePin by remember(account.subAccountId) { mutableStateOf("") }
    GwabsFintechCard {
        Text("Sweep to main", fontWeight = FontWeight.Bold)
        GwabsNairaAmountField(value = amount, onValueChange = { amount = it }, label = "Sweep amount")
        // Keeps digits only, up to six: typing "12a3456789" leaves "123456".
        OutlinedTextField(
            value = pin, onValueChange = { pin = it.filter(Char::isDigit).take(6) }, label = { Text("Transaction PIN") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("Account password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        // Only walletBusy gates the button. The parsed amount, which can be null when the text
        // doesn't parse, is passed straight through, and a blank PIN or password is sent as null.
        Button(
            onClick = { vm.sweepSubAccount(account.subAccountId, nairaTextToMinor(amount), pin.ifBlank { null }, password.ifBlank { null }) },
            enabled = !vm.walletBusy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Sweep to main account") }
        Text("Sweep settings", fontWeight = FontWeight.Bold)
        // Read from the hierarchy's account item, so it changes only when the hierarchy is
        // reloaded.
        GwabsKeyValueRow("Swept to main", formatNairaUi(account.totalSweptToMainMinor))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip only changes the local mode; nothing is sent until Save sweep settings is
            // pressed.
            listOf("MANUAL", "DAILY", "THRESHOLD").forEach { m -> FilterChip(selected = mode == m, onClick = { mode = m }, label = { Text(m) }) }
        }
        // The saved threshold is shown above, while the field below for a new one starts blank.
        GwabsKeyValueRow("Threshold", formatNairaUi(account.sweepThresholdMinor))
        GwabsNairaAmountField(value = threshold, onValueChange = { threshold = it }, label = "Sweep threshold")
        OutlinedTextField(
            value = devicePin, onValueChange = { devicePin = it.filter(Char::isDigit).take(6) }, label = { Text("Device PIN") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        // Sends the local mode and the parsed threshold text. The fourth argument is always null,
        // and a blank device PIN goes as null.
        OutlinedButton(
            onClick = { vm.updateSubAccountSweepConfig(account.subAccountId, mode, nairaTextToMinor(threshold), null, devicePin.ifBlank { null }) },
            enabled = !vm.walletBusy,
        ) { Text("Save sweep settings") }
    }
}

/**
 * Draws the withdrawal card. Nothing is drawn until a wallet snapshot exists, and only a prompt
 * shows while no settlement account is saved. Otherwise it shows an amount field with a payout
 * summary, a password field, the Withdraw button and up to ten recent payouts. The amount goes to
 * the saved settlement account only.
 */
@Composable
private fun WithdrawSection(vm: SaleViewModel) {
    // This return comes before the remember calls. If the snapshot becomes null, the section
    // leaves composition and the typed amount and password are lost.
    val w: MerchantWalletSnapshot = vm.walletSnapshot ?: return
    var amount by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Re-parsed from the text on every recomposition; null when the text doesn't parse.
    val amountMinor = nairaTextToMinor(amount)
    GwabsFintechCard {
        Text("Withdraw", fontWeight = FontWeight.Bold)
        if (w.settlementAccountNumber.isBlank()) {
            Text("Add a settlement bank account first.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@GwabsFintechCard
        }
        GwabsNairaAmountField(value = amount, onValueChange = { amount = it }, label = "Amount")
        // The summary shows only for a positive amount. It combines the amount with the snapshot's
        // payoutFlatMinor and the saved settlement bank details.
        if (amountMinor != null && amountMinor > 0) {
            Text(
                WithdrawalFlowHelper.buildSummary(amountMinor, w.payoutFlatMinor, w.settlementBankName, w.settlementAccountNumber, w.settlementAccountName),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        // On click, the pending key and pending amount held on the view model are given to
        // WithdrawalFlowHelper.resolveKey with the new amount. Only the key half of the returned
        // pair is used. A blank password goes as null.
        Button(
            onClick = {
                val minor = amountMinor ?: return@Button
                val (key, _) = WithdrawalFlowHelper.resolveKey(vm.pendingWithdrawKey, vm.pendingWithdrawAmountMinor, minor)
                vm.withdrawFromWallet(minor, "Withdrawal to settlement bank", key, password.ifBlank { null })
            },
            enabled = !vm.walletBusy && amountMinor != null && amountMinor > 0,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Withdraw") }
        // Shows at most the first ten payouts in the snapshot's own order.
        w.payouts.take(10).forEach { p ->
            GwabsKeyValueRow("${p.status} · ${p.reference}", formatNairaUi(p.amountMinor))
        }
    }
}

/**
 * Draws the KYC card. A tier-1 form sends the trimmed name with BVN or NIN. Chips choose a
 * document type, and a button opens the system content picker. The picked file is read whole into
 * memory, Base64-encoded and uploaded with the type chosen at the moment the picker returns.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KycSection(vm: SaleViewModel) {
    val context = LocalContext.current
    var fullName by remember { mutableStateOf("") }
    var bvn by remember { mutableStateOf("") }
    var nin by remember { mutableStateOf("") }
    // Read inside the picker callback, so changing the chip after picking has no effect on a file
    // already sent.
    var docType by remember { mutableStateOf("CAC_CERTIFICATE") }
    // A null uri means the picker was closed without a choice, and nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A null stream, a read failure turned into null by runCatching, or an empty file all end
        // in the same error message, and nothing is uploaded.
        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (bytes == null || bytes.isEmpty()) {
            vm.walletError = "The document could not be read."
            return@rememberLauncherForActivityResult
        }
        // Keeps the text after the last '/' of the uri's last path segment, so
        // "primary:Download/cac.pdf" becomes "cac.pdf". It falls back to "document" when the uri
        // has no path segment.
        val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "document"
        // NO_WRAP produces one Base64 line with no line breaks inside it.
        vm.uploadWalletKycDocument(docType, fileName, Base64.encodeToString(bytes, Base64.NO_WRAP))
    }
    GwabsFintechCard {
        Text("KYC", fontWeight = FontWeight.Bold)
        OutlinedTextField(value = fullName, onValueChange = { fullName = it }, label = { Text("Full name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // BVN and NIN both keep digits only, up to eleven.
        OutlinedTextField(value = bvn, onValueChange = { bvn = it.filter(Char::isDigit).take(11) }, label = { Text("BVN") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = nin, onValueChange = { nin = it.filter(Char::isDigit).take(11) }, label = { Text("NIN") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Needs a non-blank name and at least one of BVN or NIN. Whichever ID is blank is sent as
        // null.
        Button(
            onClick = { vm.submitWalletKycTier1(fullName.trim(), bvn.ifBlank { null }, nin.ifBlank { null }) },
            enabled = !vm.walletBusy && fullName.isNotBlank() && (bvn.isNotBlank() || nin.isNotBlank()),
        ) { Text("Verify tier 1") }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("CAC_CERTIFICATE", "GOVERNMENT_ID", "UTILITY_BILL").forEach { t ->
                FilterChip(selected = docType == t, onClick = { docType = t }, label = { Text(t.replace('_', ' ')) })
            }
        }
        OutlinedButton(onClick = { picker.launch("*/*") }, enabled = !vm.walletBusy) { Text("Upload document") }
    }
}

/**
 * Shows the saved settlement account when there is one, then a form to change it. The user picks a
 * bank from vm.walletBanks, types a ten-digit account and verifies it to see the returned name.
 * They then pick a payout cycle and save with the password through vm.saveWalletBank.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettlementBankSection(vm: SaleViewModel) {
    val w = vm.walletSnapshot
    // These starting values are read from the snapshot only at first composition. With no snapshot
    // at that point, the bank starts empty and the cycle starts as INSTANT, and a later load does
    // not update them.
    var bankCode by remember { mutableStateOf(w?.settlementBankCode.orEmpty()) }
    // The account field always starts empty, even when a settlement account is already saved.
    var account by remember { mutableStateOf("") }
    // A missing or blank saved cycle starts as INSTANT.
    var cycle by remember { mutableStateOf(w?.settlementCycle?.ifBlank { null } ?: "INSTANT") }
    var password by remember { mutableStateOf("") }
    if (w != null && w.settlementAccountNumber.isNotBlank()) {
        GwabsFintechCard {
            Text("Settlement bank", fontWeight = FontWeight.Bold)
            GwabsKeyValueRow("Bank", w.settlementBankName)
            GwabsKeyValueRow("Account", w.settlementAccountNumber, monospace = true)
            GwabsKeyValueRow("Name", w.settlementAccountName)
            GwabsKeyValueRow("Cycle", w.settlementCycle)
        }
    }
    GwabsFintechCard {
        Text("Change settlement bank", fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            vm.walletBanks.forEach { b -> FilterChip(selected = bankCode == b.code, onClick = { bankCode = b.code }, label = { Text(b.name) }) }
        }
        OutlinedTextField(
            value = account, onValueChange = { account = it.filter(Char::isDigit).take(10) }, label = { Text("Account") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // Needs a chosen bank and exactly ten digits.
        OutlinedButton(onClick = { vm.verifyWalletBank(bankCode, account) }, enabled = !vm.walletBusy && bankCode.isNotBlank() && account.length == 10) {
            Text("Verify")
        }
        // The returned name shows only when its account number equals the typed one. The bank code
        // is not compared here.
        vm.walletVerifiedBank?.takeIf { it.accountNumber == account }?.let { Text(it.accountName, fontWeight = FontWeight.Bold) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("INSTANT", "DAILY", "WEEKLY").forEach { c -> FilterChip(selected = cycle == c, onClick = { cycle = c }, label = { Text(c) }) }
        }
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        // The gate is a bank, ten digits and a password. Whether Verify was pressed is not
        // checked.
        Button(
            onClick = { vm.saveWalletBank(bankCode, account, cycle, password) },
            enabled = !vm.walletBusy && bankCode.isNotBlank() && account.length == 10 && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Save") }
    }
}
