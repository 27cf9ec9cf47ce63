/*
 * Closes a shift, cashier or day batch with an approval secret, turns the closed report into
 * handover totals for a callback, and renders any report as display lines. submitApproval checks
 * state on the caller's thread, sets the closing flag, and launches a coroutine that calls
 * loadClosedReport on the IO dispatcher. Results, counters and error text flow back through the
 * MutableState holders it is given. The secret array is owned here: it is zeroed on an early
 * return or when the launched job completes, while loadClosedReport works on its own copy and
 * wipes that copy. reportTime and reportLines format a ShiftReport in a given zone.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.CashierRole
import ng.com.gwabs.merchant.data.LedgerRail
import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.data.ShiftReport
import ng.com.gwabs.merchant.data.StoredTxnStatus

// Closes the selected batch with the given approval secret, reports the handover totals and
// wipes the secret once the work is done (or right away when nothing can be submitted).
private fun submitApproval(
    scope: CoroutineScope,
    selectedId: MutableState<String?>,
    closing: MutableState<Boolean>,
    selection: MutableState<ReportWindow>,
    onRemoteShiftHandover: (String, String, Long, Long, Int, Int, Long, Long, Long, Long, Long, String) -> Unit,
    actor: CashierAccount,
    terminalId: String?,
    app: MerchantApp,
    merchantId: String,
    report: MutableState<ShiftReport?>,
    cashDropNaira: MutableState<String>,
    handoverNote: MutableState<String>,
    confirm: MutableState<Boolean>,
    revision: MutableState<Int>,
    error: MutableState<String?>,
    secret: CharArray,
    allowPin: Boolean
) {
    val id = selectedId.value
    // closing blocks a second submission while one is in flight, and the secret is wiped before
    // returning, so a rejected call still clears it.
    if (id == null || closing.value) {
        secret.fill('\u0000')
        return
    }
    // Set before launch so a repeated tap sees it at once; the finally block below always clears
    // it.
    closing.value = true
    // Read now, so a later change of selection cannot change which window this job closes.
    val batch = selection.value
    scope.launch {
        try {
            val closedReport = withContext(Dispatchers.IO) {
                loadClosedReport(app, actor, batch, terminalId, merchantId, id, secret, allowPin)
            }
            report.value = closedReport
            // APPROVED_NOT_REVERSED counts as approved; DECLINED and FAILED form the declined
            // count, and any other status is in neither.
            val approvedRows = closedReport.rows.filter {
                it.status == StoredTxnStatus.APPROVED || it.status == StoredTxnStatus.APPROVED_NOT_REVERSED
            }
            val totalApprovedCount = approvedRows.sumOf { it.count }.toInt()
            val totalDeclinedCount = closedReport.rows
                .filter { it.status == StoredTxnStatus.DECLINED || it.status == StoredTxnStatus.FAILED }
                .sumOf { it.count }
                .toInt()
            // Each sum is clamped on its own, so card and transfer need not add up to the net:
            // card 5000 and transfer -200 give cardVol 5000, transferVol 0 and a net of 4800.
            val cardVol = approvedRows.filter { it.rail == LedgerRail.CARD }
                .sumOf { it.netAmountMinor }
                .coerceAtLeast(0L)
            val transferVol = approvedRows.filter { it.rail != LedgerRail.CARD }
                .sumOf { it.netAmountMinor }
                .coerceAtLeast(0L)
            val netTotalMinor = approvedRows.sumOf { it.netAmountMinor }.coerceAtLeast(0L)
            // A blank or invalid cash drop falls back to the net total.
            val cashDropMinor = if (cashDropNaira.value.isNotBlank()) {
                GwabsInputValidator.validateNairaAmount(cashDropNaira.value, 0L).first ?: netTotalMinor
            } else {
                netTotalMinor
            }
            // A missing terminal id is sent as "SoftPOS", and a report with no close time uses the
            // current time.
            onRemoteShiftHandover(
                actor.name,
                terminalId ?: "SoftPOS",
                closedReport.startMs,
                closedReport.closedAtMs ?: System.currentTimeMillis(),
                totalApprovedCount,
                totalDeclinedCount,
                cardVol,
                transferVol,
                0L,
                netTotalMinor,
                cashDropMinor,
                handoverNote.value.trim()
            )
            // Reached only when the callback returns normally; revision is incremented so anything
            // observing that state sees the change.
            confirm.value = false
            revision.value = revision.value + 1
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecurityException) {
            error.value = "Approval failed. Check the credentials and account lock status."
        } catch (e: Exception) {
            error.value = "Could not close this batch. Reopen the report and try again."
        } finally {
            closing.value = false
        }
    }.invokeOnCompletion { secret.fill('\u0000') }
}

private suspend fun loadClosedReport(
    app: MerchantApp,
    actor: CashierAccount,
    selection: ReportWindow,
    terminalId: String?,
    merchantId: String,
    secretId: String,
    secret: CharArray,
    allowPin: Boolean
): ShiftReport {
    // Managers pass a null cashierId, while other roles pass their own id; the SHIFT branch does
    // not use this value.
    val cashierScope = if (actor.role == CashierRole.MANAGER) null else actor.id
    val copy = secret.copyOf()
    return try {
        when (selection) {
            ReportWindow.SHIFT ->
                app.shifts.closeShift(
                    actor = actor,
                    terminalId = terminalId,
                    merchantId = merchantId,
                    secretId = secretId,
                    localSecret = copy,
                    allowPinFallback = allowPin
                )
            ReportWindow.CASHIER ->
                app.shifts.closeCashierBatch(
                    cashierId = cashierScope,
                    terminalId = terminalId,
                    merchantId = merchantId,
                    actor = actor,
                    secretId = secretId,
                    localSecret = copy,
                    allowPinFallback = allowPin
                )
            ReportWindow.DAY ->
                app.shifts.closeDayBatch(
                    cashierId = cashierScope,
                    terminalId = terminalId,
                    merchantId = merchantId,
                    actor = actor,
                    secretId = secretId,
                    localSecret = copy,
                    allowPinFallback = allowPin
                )
        }
    } finally {
        // Runs whether the close call returns or throws, so the copy never outlives this function;
        // the caller's array is untouched.
        copy.fill('\u0000')
    }
}

internal fun reportTime(ms: Long, zone: ZoneId): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z").format(Instant.ofEpochMilli(ms).atZone(zone))

private fun reportLines(report: ShiftReport, zone: ZoneId): List<String> = buildList {
    add("From " + reportTime(report.startMs, zone))
    // An open-ended report has no upper bound to show.
    if (report.endMs != Long.MAX_VALUE) {
        // endMs is shown as exclusive: subtracting 1 ms prints the last instant included, so an
        // end at midnight reads 23:59:59 on the previous day.
        add("Through " + reportTime(report.endMs - 1L, zone))
    }
    report.terminalId?.let { add("Terminal $it") }
    report.merchantId?.let { add("Merchant $it") }
    add("Cashier " + (report.cashierId ?: "All cashiers"))
    report.closedAtMs?.let { add("Closed " + reportTime(it, zone) + " by " + report.closedById) }
    // With no rows this is the only body line, because the grouping loop below adds nothing.
    if (report.rows.isEmpty()) {
        add("No transactions in this period.")
    }
    // Amounts are summed only within a currency; groupBy keeps first-seen order, and each group
    // prints its net line before its own rows.
    report.rows.groupBy { it.currency }.forEach { (currency, rows) ->
        add("Net " + ReceiptFormatter.formatMinorUnits(rows.sumOf { it.netAmountMinor }, currency))
        for (row in rows) {
            add(
                row.rail.name + " \u00b7 " + ReceiptFormatter.humanStatus(row.status) + " \u00b7 " + row.count +
                    " \u00b7 " + ReceiptFormatter.formatMinorUnits(row.netAmountMinor, currency)
            )
        }
    }
}
