/*
 * The sale screen (PAYMENTS), drawn by SaleSurfaceContent: one view per SaleState. Amount entry is
 * the view model's keypad (onDigit, onBackspace, onClearAmount, onQuickAmount) shown grouped by
 * NairaThousandsVisualTransformation; Sale or Refund (a card refund) with startCheckout; the rail
 * is chosen with selectRail (and the card account type with selectAccountType, a balance enquiry
 * with selectTxMode); the charge button starts the chosen rail (charge with the Activity for a card
 * tap or refund, chargeQr, chargeRtp with the phone typed here, chargeTransfer,
 * startBalanceEnquiry). In flight it shows the step and a cancel; a QR sale
 * draws its code with QrCodeMatrix; a Request-to-Pay sale shows the phone it was sent to. A
 * finished sale shows its outcome with OutcomeSection (retry, print and share, new sale) and the
 * branded receipt sheet. The transfer collection is shown by the shell itself.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.AccountType

/**
 * compactNavHeight only changes the vertical padding, from 16.dp down to 8.dp. The horizontal
 * padding stays 16.dp.
 */
@Composable
internal fun SaleScreenBody(
    compactNavHeight: Boolean,
    operator: CashierAccount,
    vm: SaleViewModel,
    strings: GwabsStrings,
    activity: Activity,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp, if (compactNavHeight) 8.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(strings.acceptPayment, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The status banner sits above whichever view the current state draws.
        vm.statusBanner?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Exactly one view is drawn per SaleState. The TransferCollection branch draws nothing in
        // this column.
        when (val s = vm.state) {
            is SaleState.EnterAmount -> AmountEntry(vm, s.amountMinor, activity)
            is SaleState.InProgress -> GwabsFintechCard {
                AmountLine(s.amountMinor)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    Text(s.message, Modifier.padding(start = 10.dp))
                }
                GwabsKeyValueRow("Step", s.step.label)
                s.accountTypeLabel?.let { GwabsKeyValueRow("Account", it) }
                // Cancel is offered only while the step reports itself as cancellable. The QR and
                // RTP waits below always offer it.
                if (s.cancellable) OutlinedButton(onClick = vm::cancel, Modifier.fillMaxWidth()) { Text("Cancel") }
            }
            is SaleState.AwaitingQrScan -> GwabsFintechCard {
                AmountLine(s.amountMinor)
                Text("Ask the customer to scan this code with their banking app.")
                QrCode(s.qrPayload)
                // The expiry arrives in epoch seconds and is multiplied by 1000 because clock
                // takes milliseconds.
                GwabsKeyValueRow("Expires", clock(s.expiresAtEpochSeconds * 1000))
                OutlinedButton(onClick = vm::cancel, Modifier.fillMaxWidth()) { Text("Cancel") }
            }
            is SaleState.AwaitingRtpApproval -> GwabsFintechCard {
                AmountLine(s.amountMinor)
                Text("Approval request sent to ${s.maskedPhone}. Waiting for the customer to approve.")
                GwabsKeyValueRow("Expires", clock(s.expiresAtEpochSeconds * 1000))
                OutlinedButton(onClick = vm::cancel, Modifier.fillMaxWidth()) { Text("Cancel") }
            }
            is SaleState.Done -> Outcome(vm, s, operator)
            is SaleState.TransferCollection -> Unit
        }
    }
}

/**
 * The list order is the order the rail chips appear in, each rail paired with its chip text.
 */
private val RAILS = listOf(
    PaymentRailChoice.CARD_TAP to "Card",
    PaymentRailChoice.DYNAMIC_QR to "QR",
    PaymentRailChoice.REQUEST_TO_PAY to "RTP",
    PaymentRailChoice.TRANSFER to "Transfer",
)

@Composable
private fun AmountEntry(vm: SaleViewModel, amountMinor: Long, activity: Activity) {
    // Balance-enquiry mode is detected by comparing the selected mode string to "BALANCE_ENQUIRY".
    // Any other mode is treated as a payment.
    val enquiry = vm.selectedTxMode == "BALANCE_ENQUIRY"
    // rememberSaveable keeps the typed phone across configuration changes. It is cleared after an
    // RTP charge is sent.
    var phone by rememberSaveable { mutableStateOf("") }
    GwabsFintechCard {
        if (!enquiry) AmountLine(amountMinor)
        // A refund (startCheckout(credit = true)) is card-only and waits on a supervisor; Sale goes back to the saved rail.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The Sale chip only calls startCheckout when a refund is currently selected, so
            // tapping an already selected Sale chip does nothing.
            FilterChip(selected = !vm.refund, onClick = { if (vm.refund) vm.startCheckout(credit = false) }, label = { Text("Sale") })
            // Choosing Refund first switches the mode to PURCHASE. This drops any balance enquiry
            // before the credit checkout starts.
            FilterChip(
                selected = vm.refund,
                onClick = { if (!vm.refund) { vm.selectTxMode("PURCHASE"); vm.startCheckout(credit = true) } },
                label = { Text("Refund") },
            )
        }
        // The rail chips are hidden during a refund. During an enquiry they stay visible, but none
        // shows as selected.
        if (!vm.refund) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            RAILS.forEach { (rail, label) ->
                FilterChip(
                    selected = !enquiry && vm.selectedRail == rail,
                    onClick = { vm.selectTxMode("PURCHASE"); vm.selectRail(rail) },
                    label = { Text(label) },
                )
            }
            // The Balance chip selects CARD_TAP before switching the mode. This makes the
            // account-type row below appear for the enquiry.
            FilterChip(
                selected = enquiry,
                onClick = { vm.selectRail(PaymentRailChoice.CARD_TAP); vm.selectTxMode("BALANCE_ENQUIRY") },
                label = { Text("Balance") },
            )
        }
        // The account-type chips appear whenever the rail is CARD_TAP, in sale, refund or enquiry.
        // Each enum name is lowercased with its first letter capitalised, so a constant named ABC
        // would read "Abc".
        if (vm.selectedRail == PaymentRailChoice.CARD_TAP) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                AccountType.entries.forEach { type ->
                    FilterChip(
                        selected = vm.selectedAccountType == type,
                        onClick = { vm.selectAccountType(type) },
                        label = { Text(type.name.lowercase().replaceFirstChar { it.uppercase() }) },
                    )
                }
            }
        }
        if (!enquiry && vm.selectedRail == PaymentRailChoice.REQUEST_TO_PAY) {
            // Only digits are kept, up to 11. Typing "0803-123 45678" would leave "08031234567".
            OutlinedTextField(
                value = phone,
                onValueChange = { v -> phone = v.filter(Char::isDigit).take(11) },
                label = { Text("Phone") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // The keypad is hidden during an enquiry, since no amount is charged.
    if (!enquiry) Keypad(vm)
    // The last balance-enquiry result is shown whenever the view model holds one, whichever mode
    // is selected. Available and ledger rows appear only when those amounts are present.
    vm.lastBalanceEnquiryResult?.let { r ->
        GwabsFintechCard {
            StatusPill(if (r.approved) "Approved" else "Declined", positive = r.approved)
            GwabsKeyValueRow("Card", "${r.scheme} ${r.maskedPan}")
            r.availableMinor?.let { GwabsKeyValueRow("Available", formatNairaUi(it)) }
            r.ledgerMinor?.let { GwabsKeyValueRow("Ledger", formatNairaUi(it)) }
            Text(r.message, style = MaterialTheme.typography.bodySmall)
        }
    }
    // The branches are checked in order: an enquiry wins over any rail, then card, QR and RTP.
    // Every remaining rail, which in RAILS is only TRANSFER, goes to chargeTransfer. RTP hands
    // over the phone as a CharArray and then clears the field. An enquiry is always enabled.
    // Otherwise the button needs an amount above zero, plus at least 10 phone digits for RTP.
    Button(
        onClick = {
            when {
                enquiry -> vm.startBalanceEnquiry(activity)
                vm.selectedRail == PaymentRailChoice.CARD_TAP -> vm.charge(activity)
                vm.selectedRail == PaymentRailChoice.DYNAMIC_QR -> vm.chargeQr()
                vm.selectedRail == PaymentRailChoice.REQUEST_TO_PAY -> vm.chargeRtp(phone.toCharArray()).also { phone = "" }
                else -> vm.chargeTransfer()
            }
        },
        enabled = enquiry || (amountMinor > 0 && (vm.selectedRail != PaymentRailChoice.REQUEST_TO_PAY || phone.length >= 10)),
        modifier = Modifier.fillMaxWidth().height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = gwabsPrimaryCtaColor(), contentColor = gwabsPrimaryCtaContentColor()),
    ) { Text(if (enquiry) "Check balance" else if (vm.refund) "Refund to card" else "Charge") }
}

/** The amount as typed, grouped in thousands (e.g. ₦12,500.00). */
@Composable
private fun AmountLine(amountMinor: Long) {
    // The minor units are split into whole naira and a two-digit kobo part. For example, 1250000
    // gives "12500.00", which the transformation then groups as "12,500.00".
    val raw = "%d.%02d".format(amountMinor / 100, amountMinor % 100)
    // The transformation is rerun only when the raw string changes. Only its output text is used,
    // not its offset mapping.
    val grouped = remember(raw) { NairaThousandsVisualTransformation().filter(AnnotatedString(raw)).text.text }
    Text("\u20a6$grouped", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = gwabsAmountAccentColor())
}

@Composable
private fun Keypad(vm: SaleViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Quick amounts are in minor units: 50_000 adds ₦500, 100_000 adds ₦1,000 and 500_000 adds
        // ₦5,000. A trailing ".00" is removed from each formatted label.
        listOf(50_000L, 100_000L, 500_000L).forEach { minor ->
            OutlinedButton(onClick = { vm.onQuickAmount(minor) }, Modifier.weight(1f)) { Text("+" + formatNairaUi(minor).removeSuffix(".00")) }
        }
    }
    // This is a 4×3 grid. "Clear" and "⌫" are handled specially, and every other key is parsed
    // with toInt into a single digit from 0 to 9.
    listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("Clear", "0", "⌫")).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { key ->
                OutlinedButton(
                    onClick = {
                        when (key) {
                            "Clear" -> vm.onClearAmount()
                            "⌫" -> vm.onBackspace()
                            else -> vm.onDigit(key.toInt())
                        }
                    },
                    modifier = Modifier.weight(1f).height(52.dp),
                ) { Text(key, style = MaterialTheme.typography.titleMedium) }
            }
        }
    }
}

/** The QR payload drawn module by module, dark on white with a quiet zone. */
@Composable
private fun QrCode(payload: String) {
    // Any exception from encoding is caught and becomes null. The matrix is remembered per
    // payload, so it is only re-encoded when the payload changes.
    val matrix = remember(payload) { runCatching { QrCodeMatrix.encode(payload) }.getOrNull() }
    if (matrix == null) {
        Text("QR payload: $payload", style = MaterialTheme.typography.bodySmall)
        return
    }
    // The white background covers the full 220.dp box. The 12.dp padding shrinks only the drawing
    // area, leaving a white border around the modules. Each cell is the drawing area's shorter
    // side divided by the module count. For example, 196 units across 28 modules gives cells of 7
    // units.
    Canvas(Modifier.size(220.dp).background(Color.White).padding(12.dp)) {
        val cell = size.minDimension / matrix.size
        for (y in 0 until matrix.size) for (x in 0 until matrix.size) {
            // Only dark modules are drawn, and light ones are left as the white background.
            if (matrix.isDark(x, y)) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}

@Composable
private fun Outcome(vm: SaleViewModel, outcome: SaleState.Done, operator: CashierAccount) {
    // The receipt flag is keyed on the outcome, so a new outcome always starts with the receipt
    // sheet closed.
    var receipt by remember(outcome) { mutableStateOf(false) }
    // Only SUCCESS gets positive styling. Every other kind uses the pending badge colours on the
    // receipt.
    val positive = outcome.kind == OutcomeKind.SUCCESS
    GwabsFintechCard {
        StatusPill(outcome.kind.name.lowercase().replaceFirstChar { it.uppercase() }, positive = positive)
        Text(outcome.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(outcome.detail)
        GwabsKeyValueRow("Amount", formatNairaUi(outcome.amountMinor))
        // The response row appears only when a label exists. A non-null code is placed before it,
        // so code X and label Y read "X Y".
        outcome.responseLabel?.let { GwabsKeyValueRow("Response", listOfNotNull(outcome.responseCode, it).joinToString(" ")) }
        outcome.accountTypeLabel?.let { GwabsKeyValueRow("Account", it) }
        GwabsKeyValueRow("Operator", operator.name)
        // The receipt button appears only when the outcome carries a transaction.
        if (outcome.txn != null) OutlinedButton(onClick = { receipt = true }, Modifier.fillMaxWidth()) { Text("View receipt") }
    }
    // The OutcomeSection is built once per view model and then invoked with the current outcome.
    // restoreAmount is its charge-request callback.
    remember(vm) { OutcomeSection(vm, onRequestCharge = vm::restoreAmount) }(outcome)
    val tx = outcome.txn
    if (receipt && tx != null) {
        // The single transaction is run through mergeUnifiedTransactions with no other sources,
        // and its first item feeds the receipt. The result is remembered per transaction.
        val item = remember(tx) { mergeUnifiedTransactions(listOf(tx), null, null).first() }
        val clipboard = LocalClipboardManager.current
        MerchantBottomSheet(title = "Receipt", subtitle = null, onDismiss = { receipt = false }) {
            GwabsBrandedReceiptSheetContent(
                statusBg = if (positive) gwabsCreditBadgeBg() else gwabsPendingBadgeBg(),
                item = item,
                statusColor = if (positive) OneClickCreditGreen else gwabsPendingBadgeText(),
                formattedDate = clock(tx.createdAtMs),
                clipboard = clipboard,
            ).Content()
        }
    }
}

/**
 * Times are formatted in US locale, using the default time zone, for example "05 Mar 2024, 14:30".
 */
private fun clock(epochMs: Long): String = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US).format(Date(epochMs))
