/*
 * Transaction history: the terminal's own records, the cloud card records and the wallet's ledger,
 * payouts and movements merged by mergeUnifiedTransactions, narrowed by filterUnifiedTransactions
 * (flow tab, status, date range, search text) and grouped under formatHistoryDateGroupHeader.
 * Tapping a sale opens it in TransactionDetailScreen through vm.openTransactionDetail.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.tms.MerchantCloudTransactionItem

@Composable
fun HistoryScreen(vm: SaleViewModel) {
    var tab by remember { mutableStateOf(UnifiedHistoryFilter.ALL) }
    var status by remember { mutableStateOf(HistoryStatusFilter.ALL) }
    var range by remember { mutableStateOf(HistoryDateRange.ALL) }
    // Keyed on Unit, so the wallet refresh runs once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { vm.refreshWallet() }
    // Keyed on the range, so picking another range chip cancels any cloud fetch still running and
    // starts a new one for range.days.
    LaunchedEffect(range) { vm.refreshCloudHistory(range.days) }

    // A null cloud list is treated as no cloud records, so the merged list then holds only
    // terminal and wallet entries.
    val cloud = vm.cloudTransactions.orEmpty()
    // Merging and filtering run again on every recomposition. The search text lives in the view
    // model, while tab, status and range are local remembered state and go back to ALL when the
    // screen leaves composition.
    val items = filterUnifiedTransactions(
        mergeUnifiedTransactions(vm.transactions, vm.walletSnapshot, vm.walletHierarchy, cloud),
        filter = tab,
        search = vm.ledgerSearch,
        dateRange = range,
        statusFilter = status,
    )
    // The key is the reference, or the txId when the reference is blank, trimmed and upper-cased.
    // The row lookup below normalises the same way, so " ab12 " and "AB12" meet. If two records
    // share a key, associateBy keeps the later one.
    val cloudByRef = cloud.associateBy { it.reference.ifBlank { it.txId }.trim().uppercase() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Transaction History", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Refresh repeats both effects by hand, using the range that is selected now.
            TextButton(onClick = { vm.refreshWallet(); vm.refreshCloudHistory(range.days) }) { Text("Refresh") }
        }
        if (vm.walletBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        OutlinedTextField(
            value = vm.ledgerSearch,
            onValueChange = vm::updateLedgerSearch,
            label = { Text("Search") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The flow tab chips: exactly one tab is selected at a time, compared by equality.
        ChipRow(UnifiedHistoryFilter.entries, tab, { it.label }) { tab = it }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            HistoryStatusFilter.entries.forEach { s -> FilterChip(selected = s == status, onClick = { status = s }, label = { Text(s.label) }) }
            // Only the preset ranges are offered, so CUSTOM can never be chosen from this screen.
            HistoryDateRange.entries.filter { it != HistoryDateRange.CUSTOM }.forEach { r ->
                FilterChip(selected = r == range, onClick = { range = r }, label = { Text(r.label) })
            }
        }
        // This text also shows when records exist but the filters and search leave none.
        if (items.isEmpty()) {
            Text("No transactions yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 16.dp))
        }
        // groupBy keeps the order in which headers first appear, so groups and their rows follow
        // the order filterUnifiedTransactions returned.
        items.groupBy { formatHistoryDateGroupHeader(it.timestampMs) }.forEach { (header, group) ->
            Text(header, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
            group.forEach { item ->
                val tx = item.localTx ?: cloudByRef[item.reference.trim().uppercase()]?.asStoredTransaction()
                // A null onOpen leaves the row without a click handler, so there is nothing to
                // open.
                HistoryRow(item, onOpen = tx?.let { { vm.openTransactionDetail(it) } })
            }
        }
    }
}

/**
 * A horizontally scrolling row of single-choice chips. The chip equal to selected is highlighted,
 * and a tap hands its value to onSelect.
 */
@Composable
private fun <T> ChipRow(values: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { v -> FilterChip(selected = v == selected, onClick = { onSelect(v) }, label = { Text(label(v)) }) }
    }
}

/**
 * The card takes a click only when onOpen is given. The amount's sign comes from isCredit, and the
 * status pill is positive only when statusTone is exactly "SUCCESS".
 */
@Composable
private fun HistoryRow(item: UnifiedTransactionItem, onOpen: (() -> Unit)?) {
    GwabsFintechCard(modifier = if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.title, fontWeight = FontWeight.Bold)
                Text(item.reference, style = MaterialTheme.typography.bodySmall)
                Text(item.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(formatNairaSigned(item.amountMinor, item.isCredit), fontWeight = FontWeight.Bold)
                StatusPill(item.statusLabel, positive = item.statusTone == "SUCCESS")
            }
        }
    }
}

/** A cloud card record as the detail page's transaction; it has no SDK request id, so it cannot be voided here. */
private fun MerchantCloudTransactionItem.asStoredTransaction(): StoredTransaction {
    // Epoch seconds become milliseconds, for example 1_000 s becomes 1_000_000 ms. The same value
    // fills both the created and updated times.
    val at = timestampEpochSeconds * 1000L
    // Status is matched after trim and upper-case, so " settled " maps to APPROVED and any word
    // not listed maps to OUTCOME_UNKNOWN. The type is always PURCHASE, a blank card scheme becomes
    // null, and the request id and cashier id are left empty.
    return StoredTransaction(
        reference = reference.ifBlank { txId },
        requestId = "",
        amountMinor = amountMinor,
        currency = currency,
        txnType = "PURCHASE",
        status = when (status.trim().uppercase()) {
            "APPROVED", "SUCCESS", "SETTLED", "COMPLETED" -> StoredTxnStatus.APPROVED
            "DECLINED" -> StoredTxnStatus.DECLINED
            "REVERSED" -> StoredTxnStatus.REVERSED
            "FAILED", "ERROR", "CANCELLED" -> StoredTxnStatus.FAILED
            else -> StoredTxnStatus.OUTCOME_UNKNOWN
        },
        maskedPan = maskedPan,
        authCode = null,
        rrn = rrn,
        responseCode = responseCode,
        errorCode = null,
        cashierId = "",
        cashierName = operatorName,
        terminalId = terminalId,
        merchantId = merchantId,
        createdAtMs = at,
        updatedAtMs = at,
        scheme = cardScheme.ifBlank { null },
        stan = stan,
        timestampEpochSeconds = timestampEpochSeconds,
    )
}
