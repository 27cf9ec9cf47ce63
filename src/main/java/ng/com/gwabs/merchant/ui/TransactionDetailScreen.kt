/*
 * Renders the detail view of one stored transaction as a fixed header (back, title, status pill)
 * above a scrolling body of three cards: the amount, the payment fields, and the actions and
 * receipt. The screen makes no network or storage calls itself. Every operation goes out through a
 * callback, and the caller feeds back busy flags and result objects that decide which buttons are
 * enabled and which results appear. Its only state is two remembered flags, which open the void
 * confirmation sheet and the dispute sheet, and the wallet error there when it opened (only a later
 * one is shown). A void always passes through the confirmation sheet before onVoid is called.
 */
package ng.com.gwabs.merchant.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.output.ReceiptActions
import ng.com.gwabs.merchant.tms.IsoResponseCodes
import ng.com.gwabs.merchant.tms.MerchantRequeryOutcome
import ng.com.gwabs.merchant.tms.VerifyOrReverseOutcome

/**
 * Built once at file level because DateTimeFormatter is immutable and thread-safe. Locale.US keeps
 * the digits and zone text the same whatever the device language is, and the trailing z adds the
 * zone name so the local time shown is not ambiguous.
 */
private val detailDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", Locale.US)

/**
 * Draws one transaction from caller-supplied flags and results and reports taps through the on…
 * callbacks. The remote-session, dispute and proof parameters have defaults, so a caller that
 * omits them gets a screen without those features. pendingAttempts being non-null is what marks
 * the transaction as having a reversal record.
 */
@Composable
fun TransactionDetailScreen(
    tx: StoredTransaction,
    canVoid: Boolean,
    canTeasyStatus: Boolean,
    voidInProgress: Boolean,
    pendingAttempts: Int?,
    operationBusy: Boolean,
    hasRemoteSession: Boolean = false,
    canOpenDispute: Boolean = false,
    walletBusy: Boolean = false,
    requeryResult: MerchantRequeryOutcome? = null,
    verifyProofResult: VerifyOrReverseOutcome? = null,
    verifyProofBusy: Boolean = false,
    onVerifyOrReverse: (Boolean) -> Unit = {},
    onBack: () -> Unit,
    onStatus: () -> Unit,
    onReversal: () -> Unit,
    onVoid: () -> Unit,
    onServerRequery: () -> Unit = {},
    onOpenDispute: (reference: String, rrn: String?, amountMinor: Long, rail: String, reason: String, description: String) -> Unit = { _, _, _, _, _, _ -> },
    walletError: String? = null,
    message: String? = null,
) {
    // A refused dispute, requery or verify writes walletError; one already there when this
    // transaction opened belongs to another screen and is not shown.
    val entryWalletError = remember(tx.reference) { walletError }
    // Routes the system back gesture to the same onBack as the header button, so both exits behave
    // the same.
    BackHandler(onBack = onBack)

    // Uses plain remember, so an open confirmation sheet is lost if the activity is recreated. The
    // user then has to tap Void again, and no void is ever sent without a fresh confirmation.
    var confirmVoid by remember { mutableStateOf(false) }
    // Once a void of this sale is confirmed, its approval and result (message) show here.
    var voidAsked by remember(tx.reference) { mutableStateOf(false) }
    var showDisputeSheet by remember { mutableStateOf(false) }

    // Confirm clears the flag before calling onVoid, so the sheet closes even if onVoid fails.
    // Dismissing only clears the flag and never calls onVoid.
    if (confirmVoid) {
        MerchantConfirmSheet(
            title = "Void Card Sale?",
            message = "Reverse ${formatKobo(tx.amountMinor)} (Ref ${tx.reference}) at the payment switch? This cannot be undone.",
            confirmLabel = "Confirm Void",
            danger = true,
            onConfirm = {
                confirmVoid = false
                voidAsked = true
                onVoid()
            },
            onDismiss = { confirmVoid = false },
        )
    }

    // A missing rrn is passed to the sheet as an empty string. onSubmit forwards all six values to
    // the caller first and then hides the sheet. walletBusy is passed through so the sheet can
    // reflect an in-flight wallet call.
    if (showDisputeSheet) {
        OpenDisputeSheet(
            reference = tx.reference,
            rrn = tx.rrn ?: "",
            amountMinor = tx.amountMinor,
            walletBusy = walletBusy,
            onSubmit = { ref, rrn, amount, rail, reason, desc ->
                onOpenDispute(ref, rrn, amount, rail, reason, desc)
                showDisputeSheet = false
            },
            onDismiss = { showDisputeSheet = false },
        )
    }

    // Only APPROVED counts as positive. Every other status, including the pending and unknown
    // ones, draws the pill in its non-positive style.
    val isPositive = tx.status == StoredTxnStatus.APPROVED

    // Keyed on createdAtMs, so formatting reruns only when the timestamp changes. The device zone
    // is read at that moment, so a zone change while the screen is open is not picked up.
    val timestamp = remember(tx.createdAtMs) {
        detailDateFormatter.format(Instant.ofEpochMilli(tx.createdAtMs).atZone(ZoneId.systemDefault()))
    }

    // The outer column pads only for the navigation bars. The header applies the top and side
    // insets itself, so its surface colour fills the area behind the status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 2.dp,
        ) {
            // Status-bar and cutout insets are unioned so a notch larger than the status bar is
            // still cleared. They are limited to the top and horizontal sides so the bottom is not
            // padded a second time on top of navigationBarsPadding.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(
                        WindowInsets.statusBars.union(WindowInsets.displayCutout).only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    TextButton(onClick = onBack) {
                        Text("← Back", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    }
                    Text("Transaction Details", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // The pill shows the same human-readable status text as the Status row below,
                    // so the two always agree.
                    StatusPill(ReceiptFormatter.humanStatus(tx.status), isPositive)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            }
        }

        // weight(1f) gives this column the height left under the header, which is what lets
        // verticalScroll scroll. Padding is applied after the scroll modifier, so the 16dp margin
        // moves with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            GwabsFintechCard {
                Text(
                    text = formatKobo(tx.amountMinor),
                    style = MaterialTheme.typography.headlineMedium,
                    color = gwabsAmountAccentColor(),
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    text = tx.txnType + " · " + timestamp,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Only OUTCOME_UNKNOWN gets this warning, because it is the one status where the
                // charge may have gone through without the app knowing.
                if (tx.status == StoredTxnStatus.OUTCOME_UNKNOWN) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Do not charge this customer again until the bank or TMS confirms what happened. Nothing reverses or re-checks this payment automatically.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }

            GwabsFintechCard {
                Text("Payment Telemetry", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                HorizontalDivider()
                GwabsKeyValueRow("Status", ReceiptFormatter.humanStatus(tx.status))
                // Optional fields appear only when present, while Card always shows and falls back
                // to N/A. For example, a record with no scheme and no authCode shows neither row.
                tx.scheme?.let { GwabsKeyValueRow("Card Scheme", it) }
                GwabsKeyValueRow("Card", tx.maskedPan ?: "N/A", true)
                tx.responseCode?.let { GwabsKeyValueRow("Response", IsoResponseCodes.shortLabel(it)) }
                tx.authCode?.let { GwabsKeyValueRow("Auth Code", it, true) }
                tx.rrn?.let { GwabsKeyValueRow("RRN", it, true) }
                tx.stan?.let { GwabsKeyValueRow("STAN", it, true) }
                tx.cvmUsed?.let { GwabsKeyValueRow("Verification", it) }
                // Two known notice codes are turned into plain text. Any other code is shown as
                // the raw string, so a new code still appears rather than being hidden.
                tx.errorCode?.let { code ->
                    val label = when (code) {
                        "COT_PENDING" -> "COT pending confirmation"
                        "AUTH_RESULT_NOT_RECORDED" -> "Sent to host before save completed"
                        else -> code
                    }
                    GwabsKeyValueRow("Notice", label)
                }
                GwabsKeyValueRow("Reference", tx.reference, true)
                tx.terminalId?.let { GwabsKeyValueRow("Terminal ID", it, true) }
                GwabsKeyValueRow("Operator", tx.cashierName)
                // Shown whenever the caller reports a reversal attempt count, even a count of
                // zero.
                pendingAttempts?.let { GwabsKeyValueRow("Reversal Attempts", it.toString()) }
            }

            GwabsFintechCard {
                Text("Actions & Receipt", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                HorizontalDivider()
                // Any one of a request id, an intent id or the Teasy status capability is enough
                // to offer Status. It is disabled while any other operation runs, so two status
                // calls cannot overlap.
                if (tx.requestId.isNotBlank() || tx.intentId != null || canTeasyStatus) {
                    OutlinedButton(
                        onClick = onStatus,
                        enabled = !operationBusy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("Status", fontWeight = FontWeight.Bold)
                    }
                }
                // Reversal needs both an attempt count and a non-blank requestId. An attempt count
                // on a transaction with no request id shows the count row but no button.
                if (pendingAttempts != null && tx.requestId.isNotBlank()) {
                    OutlinedButton(
                        onClick = onReversal,
                        enabled = !operationBusy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("Reversal", fontWeight = FontWeight.Bold)
                    }
                }

                // The receipt actions sit between the status and reversal buttons and the
                // remote-session block. They are always shown, whatever the status.
                ReceiptActions(tx, true)

                // Everything in this block needs a remote session. A requery result is shown only
                // if it matches this transaction's reference, or its rrn when this transaction has
                // a non-blank rrn. Without that blank check, two records that both lack an rrn
                // would match each other.
                if (hasRemoteSession) {
                    OutlinedButton(
                        onClick = onServerRequery,
                        enabled = !walletBusy && !operationBusy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text(
                            if (walletBusy) "Working…" else "Query payment status",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Only show a server result that belongs to this transaction.
                    requeryResult?.takeIf { r ->
                        r.reference == tx.reference || (!tx.rrn.isNullOrBlank() && r.rrn == tx.rrn)
                    }?.let { r ->
                        GwabsKeyValueRow(
                            "Gateway Settlement",
                            if (r.found) "${r.status} · ${if (r.settledToWallet) "Settled" else "Pending"}" else "Not found",
                        )
                    }
                    // Verify is offered for the four statuses whose final outcome may still differ
                    // from what is stored. onVerifyOrReverse(false) asks for a check only, and
                    // true asks for a reversal.
                    if (tx.status == StoredTxnStatus.OUTCOME_UNKNOWN ||
                        tx.status == StoredTxnStatus.PENDING_PAYMENT ||
                        tx.status == StoredTxnStatus.PENDING_REVERSAL ||
                        tx.status == StoredTxnStatus.DECLINED
                    ) {
                        // The context is read here because composition locals can only be read
                        // during composition, not inside the Share button's onClick.
                        val ctx = LocalContext.current
                        OutlinedButton(
                            onClick = { onVerifyOrReverse(false) },
                            enabled = !verifyProofBusy && !operationBusy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text(
                                if (verifyProofBusy) "Verifying…" else "Verify payment",
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Submit reversal is narrower than Verify. It is offered only when the
                        // payment may have been taken (OUTCOME_UNKNOWN) or a reversal is already
                        // pending, never for DECLINED or PENDING_PAYMENT.
                        if (tx.status == StoredTxnStatus.OUTCOME_UNKNOWN || tx.status == StoredTxnStatus.PENDING_REVERSAL) {
                            OutlinedButton(
                                onClick = { onVerifyOrReverse(true) },
                                enabled = !verifyProofBusy && !operationBusy,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(48.dp),
                                shape = RoundedCornerShape(14.dp),
                            ) {
                                Text("Submit reversal", fontWeight = FontWeight.Bold)
                            }
                        }
                        // A proof result is shown only when its reference or rrn matches this
                        // transaction. A result left over from another transaction therefore does
                        // not appear here.
                        verifyProofResult?.takeIf { p ->
                            p.reference == tx.reference || (!tx.rrn.isNullOrBlank() && p.rrn == tx.rrn)
                        }?.let { proof ->
                            Text(
                                "Proof: ${proof.authoritativeStatus} · ${if (proof.settledToWallet) "Credited" else "Not Credited"}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary,
                            )
                            // Sends the proof text as plain text through the system chooser, so
                            // the merchant picks the sharing app. Nothing here is tied to a
                            // specific messaging app.
                            ctx.let { c ->
                                Button(
                                    onClick = {
                                        val intent = Intent(Intent.ACTION_SEND).apply {
                                            type = "text/plain"
                                            putExtra(Intent.EXTRA_TEXT, proof.customerProofText)
                                        }
                                        c.startActivity(Intent.createChooser(intent, "Share Verified Status Proof"))
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(48.dp),
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = gwabsPrimaryCtaColor(),
                                        contentColor = gwabsPrimaryCtaContentColor(),
                                    ),
                                ) {
                                    Text("Share proof", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                    // Tapping only opens the dispute sheet. The dispute is sent when the sheet's
                    // onSubmit runs, and the button is disabled while any wallet or other
                    // operation is busy.
                    if (canOpenDispute) {
                        OutlinedButton(
                            onClick = { showDisputeSheet = true },
                            enabled = !walletBusy && !operationBusy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text("Open dispute", fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // Void is gated only by canVoid and voidInProgress, not by operationBusy. The
                // error colours mark it as destructive, and tapping it only raises the
                // confirmation flag.
                if (canVoid) {
                    Button(
                        onClick = { confirmVoid = true },
                        enabled = !voidInProgress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                        ),
                    ) {
                        // The label switches to Processing… while the caller reports a void in
                        // flight. The disabled button keeps a second void from being started.
                        Text(if (voidInProgress) "Processing…" else "Void Card Sale", fontWeight = FontWeight.Bold)
                    }
                }
                if (voidAsked) message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                walletError?.takeIf { it != entryWalletError }?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
