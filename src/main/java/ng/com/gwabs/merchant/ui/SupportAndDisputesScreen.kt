/*
 * Shows a merchant support screen with three tabs: wallet disputes with a sheet for opening a new
 * one, a transaction requery form, and a support/FAQ tab fed by support tickets from the commerce
 * API. Dispute, requery, busy, error and banner state comes from SaleViewModel. The tab index,
 * form inputs, ticket list and support messages are remembered locally. Tickets load once per base
 * URL and token pair, and they reload whenever the support tab reports a success message. The
 * error and banner cards at the top appear above whichever tab is selected.
 */
package ng.com.gwabs.merchant.ui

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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.MerchantSupportTicketItem

@Composable
fun SupportAndDisputesScreen(vm: SaleViewModel) {
    // Coroutines started by loadTickets belong to this composition, so they are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    // Read again on every recomposition and null when there is no session; first is the base URL
    // and second is the bearer token, as loadTickets uses them.
    val creds = vm.commerceBaseUrlAndToken()
    // When the role is not allowed, the Open Dispute button is not rendered at all, rather than
    // shown disabled.
    val canOpenDispute = AccessPolicy.canOpenTransactionDispute(vm.remoteSessionRole)

    // These two inputs drive the Verify Txn form and also prefill the dispute sheet, so a
    // reference typed there carries into a new dispute.
    var requeryRef by remember { mutableStateOf("") }
    var requeryRrn by remember { mutableStateOf("") }
    var openDispute by remember { mutableStateOf(false) }
    // 0 selects Disputes and 1 selects Verify Txn; any other value falls through to the support
    // tab.
    var disputeTab by remember { mutableIntStateOf(0) }
    // This list is replaced only on an Ok result, so a failed fetch keeps the previous tickets on
    // screen.
    var tickets by remember { mutableStateOf<List<MerchantSupportTicketItem>>(emptyList()) }
    // When set, this takes precedence over vm.walletBanner in the banner card.
    var supportFlash by remember { mutableStateOf<String?>(null) }
    var supportError by remember { mutableStateOf<String?>(null) }

    // Credentials are looked up fresh instead of using the captured creds, and the function
    // returns silently without a session. The fetch runs on the IO dispatcher and the result is
    // assigned back in the composition scope. Non-Ok results are ignored here.
    fun loadTickets() {
        val pair = vm.commerceBaseUrlAndToken() ?: return
        scope.launch {
            val r = withContext(Dispatchers.IO) { MerchantCommerceClient.fetchSupportTickets(pair.first, pair.second) }
            if (r is CommerceApiResult.Ok) tickets = r.data
        }
    }

    // Keyed on both strings, so it reruns when the URL or token changes. With null creds nothing
    // loads and the existing tickets stay.
    LaunchedEffect(creds?.first, creds?.second) { if (creds != null) loadTickets() }

    // The sheet is drawn before the column. onSubmit closes it right after handing off to the view
    // model, without waiting for the outcome, which later shows through walletError or
    // walletBanner.
    if (openDispute) {
        OpenDisputeSheet(
            reference = requeryRef,
            rrn = requeryRrn,
            amountMinor = 0L,
            walletBusy = vm.walletBusy,
            onSubmit = { ref, rrn, amount, rail, reason, description ->
                vm.openWalletDispute(ref, rrn, amount, rail, reason, description)
                openDispute = false
            },
            onDismiss = { openDispute = false },
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The same busy flag also disables the action buttons below, so one bar covers every
        // wallet call.
        if (vm.walletBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        vm.walletError?.let { err ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer), modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        err,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = vm::clearWalletMessages) { Text("✕") }
                }
            }
        }
        (supportFlash ?: vm.walletBanner)?.let { banner ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer), modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        banner,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Both are cleared because clearing only supportFlash would let a pending
                    // vm.walletBanner take its place in the same card.
                    TextButton(onClick = {
                        supportFlash = null
                        vm.clearWalletMessages()
                    }) { Text("✕") }
                }
            }
        }
        // Unlike the cards above, this plain text has no dismiss button and shows on every tab.
        supportError?.let { err ->
            Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        GwabsSegmentedTabBar(
            tabs = listOf("Disputes", "Verify Txn", "Support & FAQ"),
            selectedIndex = disputeTab,
            onSelect = { disputeTab = it },
        )

        when (disputeTab) {
            0 -> GwabsFintechCard {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text(
                        "Disputes & Holds (${vm.walletDisputes.orEmpty().size})",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    if (canOpenDispute) {
                        Button(
                            onClick = { openDispute = true },
                            enabled = !vm.walletBusy && vm.hasRemoteSession,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = gwabsPrimaryCtaColor(),
                                contentColor = gwabsPrimaryCtaContentColor(),
                            ),
                        ) { Text("Open Dispute") }
                    }
                }
                // The divider comes before the empty message so the card keeps the same layout as
                // when rows are listed.
                if (vm.walletDisputes.isNullOrEmpty()) {
                    HorizontalDivider()
                    Text(
                        "No open or resolved disputes.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // At most 15 rows are drawn, while the header counts the full list; 20
                    // disputes show "(20)" with 15 rows.
                    vm.walletDisputes.orEmpty().take(15).forEach { d ->
                        HorizontalDivider()
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                            Text(d.reasonCode, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                            // Shown as good when the status contains RESOLVED or WON in any case;
                            // "dispute_won" counts, "PENDING" does not.
                            StatusPill(d.status, positive = d.status.contains("RESOLVED", true) || d.status.contains("WON", true))
                        }
                        GwabsKeyValueRow("Amount", formatNairaUi(d.amountMinor), valueColor = gwabsAmountAccentColor())
                        GwabsKeyValueRow("Rail", d.rail)
                        GwabsKeyValueRow("Reference", d.reference, monospace = true)
                        // The lien row appears only for a positive hold, so zero holds add no row.
                        if (d.holdAmountMinor > 0L) {
                            GwabsKeyValueRow(
                                "Lien Held",
                                formatNairaUi(d.holdAmountMinor),
                                valueColor = OneClickDebitRed,
                            )
                        }
                    }
                }
            }
            1 -> GwabsFintechCard {
                Text("Check Transaction Status", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

                // A blank field is not flagged. Otherwise the trimmed length must reach 4: "AB1"
                // shows the error, " ABCD " passes.
                val refError = when {
                    requeryRef.isBlank() -> null
                    requeryRef.trim().length < 4 -> "Reference must be at least 4 characters."
                    else -> null
                }
                // The blank case is checked first, so an empty field is never flagged. Only the
                // ends are trimmed, so "12 34" fails on its inner space.
                val rrnError = when {
                    requeryRrn.isBlank() -> null
                    requeryRrn.trim().all(Char::isDigit) -> null
                    else -> "RRN should contain digits only."
                }

                OutlinedTextField(
                    value = requeryRef,
                    onValueChange = { requeryRef = it },
                    label = { Text("Transaction reference") },
                    isError = refError != null,
                    supportingText = refError?.let { { Text(it) } },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                )
                OutlinedTextField(
                    value = requeryRrn,
                    onValueChange = { requeryRrn = it },
                    label = { Text("RRN (optional)") },
                    isError = rrnError != null,
                    supportingText = rrnError?.let { { Text(it) } },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                )

                // Each field is trimmed and blank becomes null, so the view model gets null for an
                // omitted field. With no reference and RRN "123456" it receives (null, "123456").
                // The button needs at least one non-blank field, no validation errors, a session,
                // and no call in progress.
                Button(
                    onClick = { vm.requeryWalletTransaction(requeryRef.trim().ifBlank { null }, requeryRrn.trim().ifBlank { null }) },
                    enabled = !vm.walletBusy &&
                        vm.hasRemoteSession &&
                        (requeryRef.isNotBlank() || requeryRrn.isNotBlank()) &&
                        refError == null &&
                        rrnError == null,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = gwabsPrimaryCtaColor(),
                        contentColor = gwabsPrimaryCtaContentColor(),
                    ),
                ) { Text("Check Status") }

                // Shows whatever the last requery stored in the view model, so it persists across
                // tab switches and edits to the fields.
                vm.walletRequery?.let { r ->
                    HorizontalDivider()
                    GwabsKeyValueRow(
                        "Record",
                        if (r.found) "Found (${r.source})" else "Not Found",
                        valueColor = if (r.found) OneClickCreditGreen else OneClickDebitRed,
                    )
                    // Status, amount and settlement details are shown only for a found record; the
                    // source text goes in the Record row.
                    if (r.found) {
                        GwabsKeyValueRow("Status", r.status)
                        GwabsKeyValueRow("Amount", formatNairaUi(r.amountMinor), valueColor = gwabsAmountAccentColor())
                        GwabsKeyValueRow("Settled to Account", if (r.settledToWallet) "Yes" else "Pending")
                        // Optional fields are skipped when blank instead of showing empty rows.
                        if (r.settlementReference.isNotBlank()) {
                            GwabsKeyValueRow("Settlement Ref", r.settlementReference, monospace = true)
                        }
                        if (r.confirmation.isNotBlank()) {
                            Text(
                                r.confirmation,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
            else -> {
                // Without a session the support tab receives empty strings rather than null.
                val baseUrl = creds?.first ?: ""
                val bearer = creds?.second ?: ""
                // A success message both shows in the banner card and triggers loadTickets, so a
                // newly created ticket appears in the list.
                SupportAndFaqTab(
                    baseUrl = baseUrl,
                    bearer = bearer,
                    tickets = tickets,
                    onFlash = { msg ->
                        supportFlash = msg
                        supportError = null
                        loadTickets()
                    },
                    onError = { msg -> supportError = msg },
                )
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

private val ticketCategories = listOf("GENERAL", "PAYMENTS", "SETTLEMENT", "TERMINAL")
private val ticketPriorities = listOf("LOW", "NORMAL", "HIGH", "URGENT")

/**
 * Raise a support ticket and follow the existing ones with their replies. Creation runs on the IO
 * dispatcher; success goes to [onFlash] (the caller reloads [tickets]) and failure to [onError].
 * Without a session ([bearer] blank) the form stays disabled.
 */
@Composable
private fun SupportAndFaqTab(
    baseUrl: String,
    bearer: String,
    tickets: List<MerchantSupportTicketItem>,
    onFlash: (String) -> Unit,
    onError: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var subject by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(ticketCategories.first()) }
    var priority by remember { mutableStateOf("NORMAL") }
    var sending by remember { mutableStateOf(false) }
    val canSend = !sending && baseUrl.isNotBlank() && bearer.isNotBlank() && subject.isNotBlank() && message.isNotBlank()

    GwabsFintechCard {
        Text("Contact Support", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = subject,
            onValueChange = { subject = it.take(120) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Subject") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ticketCategories.forEach { c ->
                FilterChip(selected = category == c, onClick = { category = c }, label = { Text(c) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ticketPriorities.forEach { p ->
                FilterChip(selected = priority == p, onClick = { priority = p }, label = { Text(p) })
            }
        }
        OutlinedTextField(
            value = message,
            onValueChange = { message = it.take(2000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("How can we help?") },
            minLines = 3,
            shape = RoundedCornerShape(12.dp),
        )
        if (sending) LinearProgressIndicator(Modifier.fillMaxWidth())
        Button(
            onClick = {
                sending = true
                scope.launch {
                    val r = withContext(Dispatchers.IO) {
                        MerchantCommerceClient.createSupportTicket(baseUrl, bearer, subject.trim(), category, priority, message.trim())
                    }
                    sending = false
                    when (r) {
                        is CommerceApiResult.Ok -> {
                            subject = ""
                            message = ""
                            onFlash("Ticket ${r.data.ticketId} opened. Our desk will reply here.")
                        }
                        is CommerceApiResult.Error -> onError(r.message)
                    }
                }
            },
            enabled = canSend,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = gwabsPrimaryCtaColor(),
                contentColor = gwabsPrimaryCtaContentColor(),
            ),
        ) { Text("Submit Ticket") }
    }

    GwabsFintechCard {
        Text("My Tickets (${tickets.size})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (tickets.isEmpty()) {
            HorizontalDivider()
            Text(
                "No support tickets yet.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        tickets.forEach { t ->
            HorizontalDivider()
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(t.subject, Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                StatusPill(t.status, positive = t.status.contains("RESOLVED", true) || t.status.contains("CLOSED", true))
            }
            GwabsKeyValueRow("Ticket", t.ticketId, monospace = true)
            GwabsKeyValueRow("Category · Priority", "${t.category} · ${t.priority}")
            t.replies.lastOrNull()?.let { last ->
                Text(
                    "${last.authorName.ifBlank { last.authorRole }}: ${last.message}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
