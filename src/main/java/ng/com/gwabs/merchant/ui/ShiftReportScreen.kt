/*
 * Shows a terminal's sales report screen with two tabs: a period (X) report for a chosen time
 * window, and a list of closed Z batches. Tapping a batch reopens the period tab on that batch's
 * own range. One remembered selectedWindow drives a LaunchedEffect that loads the report, the
 * closed shifts in the same range and the approver list off the main thread; refreshKey reruns
 * that load after a close succeeds. The close sheet collects an optional cash drop and note, an
 * approver, and a PIN or password. It then calls the domain service's closeShift and forwards the
 * handover totals of the closed report to onRemoteShiftHandover. reportLines builds the printable
 * text that ReportActions exports, using the same status and rail grouping as the on-screen cards.
 * A last card offers the server's EOD settlement statement (CSV or PDF) through onExportStatement.
 */
package ng.com.gwabs.merchant.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.ClosedShift
import ng.com.gwabs.merchant.data.LedgerRail
import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.data.ShiftReport
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.output.ReportActions

/**
 * Shift report screen: period (X) reports, the list of closed Z batches, and
 * closing an open batch after supervisor or administrator approval.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShiftReportScreen(
    actor: CashierAccount,
    terminalId: String,
    merchantId: String,
    shiftStartedAtMs: Long? = null,
    onRemoteShiftHandover: (
        cashierName: String,
        terminalId: String,
        startedAtMs: Long,
        closedAtMs: Long,
        approvedCount: Int,
        declinedCount: Int,
        cardVolumeMinor: Long,
        transferVolumeMinor: Long,
        estimatedFeesMinor: Long,
        netExpectedMinor: Long,
        declaredCashDropMinor: Long,
        handoverNote: String,
    ) -> Unit = { _, _, _, _, _, _, _, _, _, _, _, _ -> },
    // The server's EOD settlement statement, "csv" or "pdf"; null offers no export.
    onExportStatement: ((format: String) -> Unit)? = null,
    statementExportBusy: Boolean = false,
    onBack: () -> Unit,
) {
    // Keying on actor, terminal and merchant throws away every remembered value inside when any of
    // them changes. A different operator or terminal therefore starts on Today, with no stale
    // report, list, message or open close sheet.
    key(actor.id, terminalId, merchantId) {
        val app = LocalContext.current.applicationContext as MerchantApp
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val scope = rememberCoroutineScope()

        // Half-open [start of first day, start of the day after the last day).
        fun window(start: LocalDate, end: LocalDate): ReportWindow =
            ReportWindow(
                start.atStartOfDay(zone).toInstant().toEpochMilli(),
                end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
            )

        // The preset windows are rebuilt on every recomposition from the current local date; only
        // selectedWindow itself is remembered.
        val todayBounds = window(today, today)
        val yesterdayBounds = window(today.minusDays(1), today.minusDays(1))
        // Starts six days back so that today is the seventh day. If today is day 10, this covers
        // from the start of day 4 up to the start of day 11. The 30- and 90-day windows follow the
        // same rule.
        val last7Bounds = window(today.minusDays(6), today)
        val last30Bounds = window(today.minusDays(29), today)
        val last90Bounds = window(today.minusDays(89), today)

        // Every load is keyed on this value, and so are the remembered report, message and
        // close-sheet fields, so changing it resets all of them.
        var selectedWindow by remember { mutableStateOf(todayBounds) }
        // Pre-filled in ISO form, the only form the Apply button's LocalDate.parse accepts.
        var customStart by remember { mutableStateOf(today.minusDays(6).toString()) }
        var customEnd by remember { mutableStateOf(today.toString()) }
        // 0 is the period report tab and 1 is the closed batches tab.
        var selectedTab by remember { mutableIntStateOf(0) }
        var showCustomRange by remember { mutableStateOf(false) }
        var closes by remember { mutableStateOf(emptyList<ClosedShift>()) }
        var approvers by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
        // Only incremented after a successful close, so the effect reloads the same window and
        // picks up the now-closed batch.
        var refreshKey by remember { mutableStateOf(0) }
        // Keyed on the window, so picking another window immediately drops the old report to null
        // and hides its cards until the new load finishes.
        var report by remember(selectedWindow) { mutableStateOf<ShiftReport?>(null) }
        var message by remember(selectedWindow) { mutableStateOf("") }
        var closeSubmitting by remember { mutableStateOf(false) }
        // The close sheet's visibility, cash drop and note are also keyed on the window, so
        // changing the period closes the sheet and clears what was typed.
        var showCloseSheet by remember(selectedWindow) { mutableStateOf(false) }
        var cashDropNaira by remember(selectedWindow) { mutableStateOf("") }
        var closeNote by remember(selectedWindow) { mutableStateOf("") }
        // While a close is in flight this handler still intercepts back but ignores it, so onBack
        // is not called mid-submission.
        BackHandler(enabled = true) { if (!closeSubmitting) onBack() }
        // Restarts whenever the window or refreshKey changes. Compose cancels the previous run,
        // which reaches this block as a CancellationException.
        LaunchedEffect(selectedWindow, refreshKey) {
            try {
                val loaded = withContext(Dispatchers.IO) {
                    val domain = app.obtainDomain()
                    // The open-ended current-shift window carries the actor's own id as its
                    // cashier filter; every window goes through shiftReport with its filter.
                    val loadedReport = domain.shiftReport(
                        actorId = actor.id,
                        startMs = selectedWindow.start,
                        endMs = selectedWindow.end,
                        terminalId = terminalId,
                        merchantId = merchantId,
                        cashierId = selectedWindow.cashierId,
                    )
                    // All three results are fetched inside one IO block so that the state below is
                    // assigned together after it returns. A failure in any of them leaves all
                    // three unchanged. Only closes that start inside the window are listed.
                    Triple(
                        loadedReport,
                        domain.closedShifts(actor.id, terminalId, merchantId).filter {
                            it.startMs >= selectedWindow.start && it.startMs < selectedWindow.end
                        },
                        // Active operators whose role may approve a close, as (id, name) pairs.
                        domain.listCashiers()
                            .filter { it.active && it.role.canApproveOperations }
                            .map { it.id to it.name },
                    )
                }
                // These assignments run after withContext returns, back on the composition's own
                // coroutine context.
                report = loaded.first
                closes = loaded.second
                approvers = loaded.third
            } catch (e: CancellationException) {
                // Rethrown so that a load cancelled by a newer window is not reported as an error.
                throw e
            } catch (_: Exception) {
                // After a refreshKey reload fails, the previous report stays on screen with this
                // message above it. After a window change fails, the report stays null.
                message = "Could not load this report."
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The tab bar only switches the view; neither tab triggers a load on its own.
            GwabsSegmentedTabBar(
                tabs = listOf("Period Report", "Closed Z-Batches"),
                selectedIndex = selectedTab,
                onSelect = { selectedTab = it },
            )

            // ── Closed Z-Batch Monitor & Audit Viewer ────────────────────────────
            if (selectedTab == 1) {
                // The list shows the closes loaded for the currently selected window, not every
                // close ever recorded.
                GwabsFintechCard {
                    Text(
                        "Closed Batches (Z Reports)",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // closes is not keyed on the window, so this empty state appears only once a
                    // load has returned no closes or before the first load finishes.
                    if (closes.isEmpty()) {
                        HorizontalDivider()
                        Text(
                            "No closed batches for this terminal yet.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // Each close row opens the period tab with the close's own start, end and
                        // cashier.
                        closes.forEach { close ->
                            Surface(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // When the close's end is finite, the reload goes through
                                    // buildReport filtered to that cashier. A null cashierId
                                    // leaves the report unfiltered.
                                    selectedWindow = ReportWindow(
                                        close.startMs,
                                        close.endMs,
                                        close.cashierId,
                                    )
                                    // The custom-range form is hidden so that it does not suggest
                                    // the drill-down came from typed dates.
                                    showCustomRange = false
                                    // Go to period report to see drill-down
                                    selectedTab = 0
                                },
                                shape = RoundedCornerShape(12.dp),
                                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    // Only the batch start time is shown; the end is not listed
                                    // here.
                                    Text(
                                        reportTime(close.startMs, zone),
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    // A null cashier means the batch was closed across all
                                    // cashiers.
                                    Text(
                                        close.cashierId ?: "All cashiers",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                // ── Filter & Period Selection Card ──────────────────────────────────
                GwabsFintechCard {
                    Text(
                        "Filter Period",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    // FlowRow wraps the chips onto extra lines on narrow screens.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Each preset chip is selected only when selectedWindow equals its window
                        // exactly. A drill-down or custom range therefore leaves every preset
                        // unselected.
                        buildList {
                            if (shiftStartedAtMs != null) {
                                // This chip is offered only when a shift start is known. Its
                                // window has no end and is limited to the signed-in actor's id.
                                add("Current shift" to ReportWindow(shiftStartedAtMs, Long.MAX_VALUE, actor.id))
                            }
                            add("Today" to todayBounds)
                            add("Yesterday" to yesterdayBounds)
                            add("Last 7 days" to last7Bounds)
                            add("Last 30 days" to last30Bounds)
                            add("Last 90 days" to last90Bounds)
                        }.forEach { (label, item) ->
                            FilterChip(
                                selected = selectedWindow == item,
                                onClick = {
                                    selectedWindow = item
                                    showCustomRange = false
                                },
                                label = { Text(label) },
                                enabled = !closeSubmitting,
                            )
                        }
                        // The Custom chip reflects only whether the form is open. Tapping it
                        // changes nothing until Apply succeeds.
                        FilterChip(
                            selected = showCustomRange,
                            onClick = { showCustomRange = true },
                            label = { Text("Custom") },
                            enabled = !closeSubmitting,
                        )
                    }
                }

                // The form lives in its own card under the filters, and a successful Apply hides
                // it again.
                if (showCustomRange) {
                    GwabsFintechCard {
                        Text(
                            "Custom Date Range",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        // Free text with no input mask; it is checked only when Apply is pressed.
                        OutlinedTextField(
                            value = customStart,
                            onValueChange = { customStart = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("From (YYYY-MM-DD)") },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                        )
                        // The end date is inclusive, because window() extends it to the start of
                        // the following day.
                        OutlinedTextField(
                            value = customEnd,
                            onValueChange = { customEnd = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Through (YYYY-MM-DD)") },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                        )
                        // Both trimmed fields must parse as ISO dates, the end may not be before
                        // the start, and the end may not be after today. For example, a range from
                        // five days ago through today passes, but a Through date of tomorrow is
                        // rejected. The start date has no lower bound here.
                        Button(
                            onClick = {
                                val start = runCatching { LocalDate.parse(customStart.trim()) }.getOrNull()
                                val end = runCatching { LocalDate.parse(customEnd.trim()) }.getOrNull()
                                if (start != null && end != null && !end.isBefore(start) && !end.isAfter(today)) {
                                    // Turning a date very far from the epoch into epoch
                                    // milliseconds, or adding a day to the last supported date,
                                    // throws. runCatching turns either case into the message below
                                    // instead of a crash.
                                    val candidate = runCatching { window(start, end) }.getOrNull()
                                    if (candidate == null) {
                                        message = "Date range is outside the supported period."
                                    } else {
                                        // Setting the window resets the keyed state. The explicit
                                        // clear below still matters when the applied range equals
                                        // the current window, because then the key does not
                                        // change.
                                        selectedWindow = candidate
                                        message = ""
                                        showCustomRange = false
                                    }
                                } else {
                                    // The message is keyed on the window, so it stays visible
                                    // until a valid range is applied or another window is picked.
                                    message = "Enter valid dates ending on or before today."
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = gwabsPrimaryCtaColor(),
                                contentColor = gwabsPrimaryCtaContentColor(),
                            ),
                        ) { Text("Apply") }
                    }
                }

                // Messages are shown only on the period tab, including the load error from the
                // effect.
                if (message.isNotEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = gwabsDebitBadgeBg(),
                    ) {
                        Text(
                            message,
                            color = OneClickDebitRed,
                            modifier = Modifier.padding(12.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // The cards are absent while report is null, that is, during a window change and
                // after a failed first load.
                report?.let { shift ->
                    val isShiftMode = shift.closedAtMs == null
                    // A report with no close time counts as an open X report; any close time makes
                    // it a Z report.
                    val headline = if (isShiftMode) "Open Shift Report (X)" else "Closed Batch Report (Z)"

                    // Build full printable monospace text (receipt layout)
                    val fullReportLines = remember(shift) {
                        // Remembered against the shift value, so the receipt text is rebuilt only
                        // when a different report arrives.
                        reportLines(shift, zone)
                    }

                    // Aggregate metrics
                    val approvedRows = shift.rows.filter {
                        // Only these two statuses count as approved for the counts and channel
                        // figures.
                        it.status == StoredTxnStatus.APPROVED || it.status == StoredTxnStatus.APPROVED_NOT_REVERSED
                    }
                    val declinedRows = shift.rows.filter {
                        // Reversed rows are counted with declined and failed ones.
                        it.status == StoredTxnStatus.DECLINED ||
                            it.status == StoredTxnStatus.FAILED ||
                            it.status == StoredTxnStatus.REVERSED
                    }

                    // Rows are pre-grouped aggregates, so counts come from summing each row's
                    // count, not from counting rows.
                    val approvedCount = approvedRows.sumOf { it.count }
                    val declinedCount = declinedRows.sumOf { it.count }
                    // Sums the net amount of every row whatever its status, whereas the channel
                    // figures below use approved rows only. For example, an approved card row of
                    // 5000 plus a declined row of 1000 gives a Net Volume of 6000 but a Card
                    // figure of 5000.
                    val totalVolumeMinor = shift.rows.sumOf { it.netAmountMinor }

                    // Any rail other than CARD is counted as transfer or QR.
                    val cardVolumeMinor = approvedRows.filter { it.rail == LedgerRail.CARD }.sumOf { it.netAmountMinor }
                    val transferVolumeMinor = approvedRows.filter { it.rail != LedgerRail.CARD }.sumOf { it.netAmountMinor }

                    // ── 1. Summary Highlights Card ───────────────────────────────────
                    GwabsFintechCard {
                        // The headline and the status pill share one row, spread to opposite ends.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                headline,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            // positive is true only for a closed report, so the pill's styling follows
                            // open versus closed.
                            StatusPill(
                                text = if (isShiftMode) "Open (X)" else "Closed (Z)",
                                positive = !isShiftMode,
                            )
                        }

                        // Net Volume hero card
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f),
                        ) {
                            // Padding comes from the file-level highlight constants, horizontal
                            // then vertical.
                            Row(
                                modifier = Modifier.padding(highlightPadding, highlightVertical),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = "Net Volume",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // The total is passed in minor units, and formatNairaUi does the
                                // display conversion.
                                Text(
                                    text = formatNairaUi(totalVolumeMinor),
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Black,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                )
                            }
                        }

                        // Approved and declined counts side by side
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Both badges take weight 1f, so they split the row's width equally.
                            Surface(
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                                color = gwabsCreditBadgeBg(),
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(
                                        text = "Approved Items",
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = approvedCount.toString(),
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                            // Uses the debit badge colour, matching the error message surface, for
                            // declined, failed and reversed counts.
                            Surface(
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                                color = gwabsDebitBadgeBg(),
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(
                                        text = "Declined & Failed",
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = declinedCount.toString(),
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }

                    // ── 2. Channel Breakdown Card ───────────────────────────────────
                    GwabsFintechCard {
                        Text(
                            "Payment Channel Breakdown",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        HorizontalDivider()

                        // Card Batch
                        GwabsKeyValueRow(
                            label = "Card POS Approved",
                            value = formatNairaUi(cardVolumeMinor),
                        )

                        // Transfer / QR
                        GwabsKeyValueRow(
                            label = "Transfer / QR Approved",
                            value = formatNairaUi(transferVolumeMinor),
                        )

                        // The channel totals above still show, as zero amounts, when there are no
                        // rows.
                        if (shift.rows.isEmpty()) {
                            Text(
                                text = "No transactions recorded in this selected period.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            HorizontalDivider()
                            // One line per aggregated row, labelled with rail, readable status and
                            // row count, and showing that row's net amount.
                            shift.rows.forEach { row ->
                                GwabsKeyValueRow(
                                    label = "${row.rail.name} · ${ReceiptFormatter.humanStatus(row.status)} (${row.count})",
                                    value = formatNairaUi(row.netAmountMinor),
                                )
                            }
                        }
                    }

                    // ── 3. Shared Metadata Card ───────────────────────────────────
                    GwabsFintechCard {
                        Text(
                            "Batch Metadata & Export",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        HorizontalDivider()

                        // Shown in the device's default zone at minute precision.
                        GwabsKeyValueRow("Period Start", reportTime(shift.startMs, zone))
                        if (shift.endMs != Long.MAX_VALUE) {
                            // The end is exclusive, so one millisecond is taken off to show the
                            // last instant inside the period. A window ending at midnight
                            // therefore shows 23:59 of the final day. Open-ended windows show no
                            // end.
                            GwabsKeyValueRow("Period End", reportTime(shift.endMs - 1, zone))
                        }
                        // Terminal and merchant lines appear only when the report itself carries
                        // them, not from this screen's parameters.
                        shift.terminalId?.let { GwabsKeyValueRow("Terminal ID", it, monospace = true) }
                        shift.merchantId?.let { GwabsKeyValueRow("Merchant ID", it, monospace = true) }
                        // A null cashier means the report covers all cashiers.
                        GwabsKeyValueRow("Operator", shift.cashierId ?: "All cashiers")

                        // Close time and approver appear only on closed Z reports.
                        shift.closedAtMs?.let { closedAt ->
                            GwabsKeyValueRow("Closed At", reportTime(closedAt, zone))
                            // Falls back to the word "Supervisor" when no closing approver id is
                            // stored.
                            GwabsKeyValueRow("Approved By", shift.closedById ?: "Supervisor")
                        }

                        // The export actions share the remembered receipt lines, so what is
                        // printed or shared matches reportLines exactly.
                        HorizontalDivider()

                        // Export ActionBar
                        ReportActions(
                            title = headline,
                            lines = fullReportLines,
                        )

                        // Action: Close Batch / Shift (only for the report's own day or an open-ended shift)
                        val reportDate = Instant.ofEpochMilli(shift.startMs).atZone(zone).toLocalDate()
                        // The button appears only for an open report whose window is exactly its
                        // start day, or for the open-ended shift window. Today qualifies because
                        // it equals window(today, today). Last 7 days does not, because its range
                        // spans more than the report's start day.
                        if (isShiftMode &&
                            (selectedWindow == window(reportDate, reportDate) || selectedWindow.end == Long.MAX_VALUE)
                        ) {
                            // Opening the sheet does not submit anything; the close happens only
                            // after approval in the sheet.
                            Button(
                                onClick = { showCloseSheet = true },
                                modifier = Modifier.fillMaxWidth().height(50.dp),
                                enabled = !closeSubmitting,
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = gwabsPrimaryCtaColor(),
                                    contentColor = gwabsPrimaryCtaContentColor(),
                                ),
                            ) {
                                // The button is disabled while submitting, so the changed label is
                                // shown alongside a disabled state.
                                Text(if (closeSubmitting) "Closing…" else "Close batch")
                            }
                        }
                    }
                }
            }
            if (onExportStatement != null) {
                GwabsFintechCard {
                    Text("EOD Settlement Statement", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    HorizontalDivider()
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        listOf("csv", "pdf").forEach { format ->
                            OutlinedButton(onClick = { onExportStatement(format) }, enabled = !statementExportBusy, modifier = Modifier.weight(1f)) {
                                Text("Export ${format.uppercase()}")
                            }
                        }
                    }
                }
            }
            // Gives the last card some room above the bottom edge of the scroll area.
            Spacer(Modifier.height(16.dp))
        }

        // Drawn outside the scrolling column, so the sheet is not part of the scrolled content.
        if (showCloseSheet) {
            // Prefer the signed-in operator as approver, else the first available one.
            var selectedApproverId by remember(approvers) {
                // Re-evaluated whenever the approver list reloads. It is null when there are no
                // approvers, which disables both the PIN pad and the password button.
                mutableStateOf(
                    approvers.firstOrNull { it.first == actor.id }?.first ?: approvers.firstOrNull()?.first,
                )
            }
            // This state sits inside the showCloseSheet branch, so each new opening of the sheet
            // starts again in PIN mode with no error.
            var usePin by remember { mutableStateOf(true) }
            // Switching approver or mode clears any typed password.
            var approvalPassword by remember(selectedApproverId, usePin) { mutableStateOf("") }
            var approvalError by remember { mutableStateOf<String?>(null) }

            // Takes ownership of the secret and zeroes it on every path: the early return below,
            // and the finally block after the close attempt.
            fun submitApproval(secret: CharArray, isPin: Boolean = true) {
                // The approver and report are read now, so the close uses the values on screen at
                // the moment of submission even if state changes while it runs.
                val approverId = selectedApproverId
                val current = report
                // Without an approver or a loaded report, nothing is submitted and no error is
                // shown.
                if (approverId == null || current == null) {
                    secret.fill('\u0000')
                    return
                }
                // The scope belongs to the keyed block, so leaving the screen or changing actor,
                // terminal or merchant cancels an in-flight close.
                scope.launch {
                    // While this is true, the back handler, sheet dismissal, chips and buttons are
                    // all disabled.
                    closeSubmitting = true
                    approvalError = null
                    try {
                        val closedReport = withContext(Dispatchers.IO) {
                            // The close covers the report's own range and cashier filter; the
                            // supervisor check consumes (and wipes) the secret.
                            app.obtainDomain().closeShift(
                                actorId = actor.id,
                                startMs = current.startMs,
                                endMs = current.endMs,
                                terminalId = terminalId,
                                merchantId = merchantId,
                                supervisorId = approverId,
                                pin = secret,
                                cashierId = selectedWindow.cashierId,
                                allowPin = isPin,
                            )
                        }
                        // APPROVED_NOT_REVERSED counts as approved; DECLINED and FAILED form the
                        // declined count, and any other status is in neither.
                        val approvedRows = closedReport.rows.filter {
                            it.status == StoredTxnStatus.APPROVED || it.status == StoredTxnStatus.APPROVED_NOT_REVERSED
                        }
                        val totalApprovedCount = approvedRows.sumOf { it.count }.toInt()
                        val totalDeclinedCount = closedReport.rows
                            .filter { it.status == StoredTxnStatus.DECLINED || it.status == StoredTxnStatus.FAILED }
                            .sumOf { it.count }
                            .toInt()
                        // Each sum is clamped on its own, so card and transfer need not add up to
                        // the net: card 5000 and transfer -200 give cardVol 5000, transferVol 0
                        // and a net of 4800.
                        val cardVol = approvedRows.filter { it.rail == LedgerRail.CARD }
                            .sumOf { it.netAmountMinor }
                            .coerceAtLeast(0L)
                        val transferVol = approvedRows.filter { it.rail != LedgerRail.CARD }
                            .sumOf { it.netAmountMinor }
                            .coerceAtLeast(0L)
                        val netTotalMinor = approvedRows.sumOf { it.netAmountMinor }.coerceAtLeast(0L)
                        // A blank or invalid cash drop falls back to the net total.
                        val cashDropMinor = if (cashDropNaira.isNotBlank()) {
                            GwabsInputValidator.validateNairaAmount(cashDropNaira, 0L).first ?: netTotalMinor
                        } else {
                            netTotalMinor
                        }
                        // Called only after closeShift returns, on the UI side. An exception
                        // thrown by this callback is also caught below and reported as an approval
                        // failure. A report with no close time uses the current time.
                        onRemoteShiftHandover(
                            actor.name,
                            terminalId,
                            closedReport.startMs,
                            closedReport.closedAtMs ?: System.currentTimeMillis(),
                            totalApprovedCount,
                            totalDeclinedCount,
                            cardVol,
                            transferVol,
                            0L,
                            netTotalMinor,
                            cashDropMinor,
                            closeNote.trim(),
                        )
                        // Hiding the sheet and bumping refreshKey reloads the window. The report
                        // then comes back with its close time set and the close list includes the
                        // new batch.
                        showCloseSheet = false
                        refreshKey += 1
                    } catch (e: CancellationException) {
                        // Cancellation propagates; the finally block still wipes the secret and
                        // clears the submitting flag.
                        throw e
                    } catch (_: Exception) {
                        // Every non-cancellation failure gets the same message, whether it came
                        // from credentials, validation or storage.
                        approvalError = "Approval failed. Check the approver credentials and try again."
                    } finally {
                        // The secret is wiped here after success, failure or cancellation alike.
                        secret.fill('\u0000')
                        closeSubmitting = false
                    }
                }
            }

            // The dismiss lambda ignores requests while a close is running, so the sheet cannot be
            // swiped away mid-submission.
            MerchantBottomSheet(
                "Approve batch close",
                "Closing saves these totals as a permanent local Z report.",
                { if (!closeSubmitting) showCloseSheet = false },
                !closeSubmitting,
            ) {
                // The form stays visible with this notice, but with no approver selected, neither
                // submit path is enabled.
                if (approvers.isEmpty()) {
                    Text("No active supervisor or administrator is available.")
                }
                // The cash drop is optional; an empty string is passed through as-is.
                GwabsNairaAmountField(
                    cashDropNaira,
                    { cashDropNaira = it },
                    "Declared Cash Drop (\u20a6, optional)",
                    enabled = !closeSubmitting,
                )
                // Input is cut to 180 characters as it is typed, so longer pasted text is
                // truncated.
                OutlinedTextField(
                    value = closeNote,
                    onValueChange = { closeNote = it.take(180) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Handover note (optional)") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                // Approvers arrive as id and display-name pairs. The chip shows the name, and the
                // id is what gets submitted.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    approvers.forEach { (id, name) ->
                        FilterChip(
                            selected = id == selectedApproverId,
                            onClick = {
                                selectedApproverId = id
                                approvalError = null
                            },
                            label = { Text(name) },
                            enabled = !closeSubmitting,
                        )
                    }
                }
                // Password and PIN are mutually exclusive modes; switching clears the error and,
                // through the keyed state above, the typed password.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = !usePin,
                        onClick = {
                            usePin = false
                            approvalError = null
                        },
                        label = { Text("Password") },
                        enabled = !closeSubmitting,
                    )
                    FilterChip(
                        selected = usePin,
                        onClick = {
                            usePin = true
                            approvalError = null
                        },
                        label = { Text("Operator PIN") },
                        enabled = !closeSubmitting,
                    )
                }
                if (usePin) {
                    // Keyed on the approver, so the pad is rebuilt and any digits entered for the
                    // previous approver are dropped.
                    key(selectedApproverId) {
                        // The pad is enabled only with an approver selected and no close in
                        // flight. The entered PIN goes to submitApproval in PIN mode, and the
                        // shared approvalError is shown on the pad.
                        PinEntryPad(
                            "Supervisor or administrator PIN",
                            "Close batch",
                            selectedApproverId != null && !closeSubmitting,
                            approvalError,
                        ) { pin -> submitApproval(pin) }
                    }
                } else {
                    // When the guard flags the typed text as a numeric PIN candidate, the field
                    // shows an error and the button stays disabled. A PIN must be submitted
                    // through the PIN mode.
                    val pinEnteredInPassword = PasswordApprovalGuard.isNumericPinCandidate(approvalPassword)
                    OutlinedTextField(
                        value = approvalPassword,
                        onValueChange = {
                            approvalPassword = it
                            approvalError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = selectedApproverId != null && !closeSubmitting,
                        label = { Text("Supervisor or administrator password") },
                        isError = pinEnteredInPassword,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    // Explains the error state set on the field above.
                    if (pinEnteredInPassword) {
                        Text(
                            "Operator PINs must be entered in Operator PIN mode.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // In password mode the approval error is shown here; in PIN mode it is passed
                    // to the pad.
                    approvalError?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Requires at least 8 characters and no PIN-like input. The text is copied to
                    // a char array and the field is cleared before submitting, and submitApproval
                    // then zeroes the copy.
                    Button(
                        onClick = {
                            val secret = approvalPassword.toCharArray()
                            approvalPassword = ""
                            submitApproval(secret, false)
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = selectedApproverId != null && !closeSubmitting &&
                            approvalPassword.length >= 8 && !pinEnteredInPassword,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = gwabsPrimaryCtaColor(),
                            contentColor = gwabsPrimaryCtaContentColor(),
                        ),
                    ) {
                        Text("Close batch")
                    }
                }
                // Closes the sheet without submitting. The keyed cash drop and note survive until
                // the window changes.
                OutlinedButton(
                    onClick = { showCloseSheet = false },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !closeSubmitting,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text("Cancel")
                }
            }
        }
    }
}

/**
 * Horizontal padding of the Net Volume highlight row.
 */
private val highlightPadding = 16.dp
/**
 * Vertical padding of the same row.
 */
private val highlightVertical = 12.dp

/**
 * Builds the receipt-style lines shared with the export actions, using the same approved and
 * declined status groups and card versus non-card split as the screen. The header and banner
 * differ for open and closed reports, and the closing extras appear only when a close time is
 * present.
 */
private fun reportLines(report: ShiftReport, zone: ZoneId): List<String> = buildList {
    add(ReceiptFormatter.center("GWABS POS"))

    if (report.closedAtMs == null) {
        add(ReceiptFormatter.center("OPEN SHIFT REPORT (X)"))
        // This banner appears only on open-shift printouts.
        add(ReceiptFormatter.center("*** DO NOT LEAVE CUSTOMER ***"))
    } else {
        add(ReceiptFormatter.center("CLOSED BATCH REPORT (Z)"))
        // Closed Z printouts carry this banner instead.
        add(ReceiptFormatter.center("*** CUSTOMER COPY ***"))
    }

    // The divider separates the header from the period details.
    add(ReceiptFormatter.divider())
    // Uses the same local-time, minute-precision format as the screen.
    add("Period Start: ${reportTime(report.startMs, zone)}")
    if (report.endMs != Long.MAX_VALUE) {
        // One millisecond is taken off the exclusive end, as on screen, and the line is left out
        // for open-ended windows.
        add("Period End:   ${reportTime(report.endMs - 1, zone)}")
    }
    report.closedAtMs?.let { closedAt ->
        // Close time and approver are printed only for closed batches, with the same "Supervisor"
        // fallback as the screen.
        add("Closed At:    ${reportTime(closedAt, zone)}")
        add("Approved By:  ${report.closedById ?: "Supervisor"}")
    }
    add(ReceiptFormatter.divider())

    // This grouping must stay in step with the screen's, or the printout and the cards will
    // disagree.
    val approved = report.rows.filter {
        it.status == StoredTxnStatus.APPROVED || it.status == StoredTxnStatus.APPROVED_NOT_REVERSED
    }
    val declined = report.rows.filter {
        it.status == StoredTxnStatus.DECLINED ||
            it.status == StoredTxnStatus.FAILED ||
            it.status == StoredTxnStatus.REVERSED
    }

    add(ReceiptFormatter.center("SALES TOTALS"))
    // On the printout this label carries the approved money total, while on screen "Approved
    // Items" is a count. The approved count is printed as Volume Count on the next line.
    add(ReceiptFormatter.leftRight("Approved Items", ReceiptFormatter.money(approved.sumOf { it.netAmountMinor })))
    add(ReceiptFormatter.leftRight("Volume Count", approved.sumOf { it.count }.toString()))
    // Counts declined, failed and reversed rows together, as the screen does.
    add(ReceiptFormatter.leftRight("Declined/Failed", declined.sumOf { it.count }.toString()))
    add(ReceiptFormatter.divider())

    add(ReceiptFormatter.center("CHANNEL BREAKDOWN"))
    // Card covers only the CARD rail; every other rail falls under Transfer/QR.
    val cardVol = approved.filter { it.rail == LedgerRail.CARD }.sumOf { it.netAmountMinor }
    val qrBankingVol = approved.filter { it.rail != LedgerRail.CARD }.sumOf { it.netAmountMinor }
    add(ReceiptFormatter.leftRight("Card Approved", ReceiptFormatter.money(cardVol)))
    add(ReceiptFormatter.leftRight("Transfer/QR Approved", ReceiptFormatter.money(qrBankingVol)))
    add(ReceiptFormatter.divider())

    // The per-row detail section is omitted entirely when there are no rows.
    if (report.rows.isNotEmpty()) {
        add(ReceiptFormatter.center("RAIL DETAIL"))
        report.rows.forEach { row ->
            add("${row.rail.name} / ${ReceiptFormatter.humanStatus(row.status)}")
            // The row count is indented under its rail and status heading, with the row's net
            // amount on the right.
            add(ReceiptFormatter.leftRight("  Count: ${row.count}", ReceiptFormatter.money(row.netAmountMinor)))
        }
        add(ReceiptFormatter.divider())
    }

    // A closing note appears only on open X printouts.
    if (report.closedAtMs == null) {
        add(ReceiptFormatter.center("NOTE: OPEN SHIFT SUMMARY"))
    }
    // The list always ends with one empty line.
    add("")
}

/**
 * Formats in the given zone to minute precision, so two instants in the same minute print the same
 * text.
 */
private fun reportTime(millis: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(millis)
        .atZone(zone)
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
