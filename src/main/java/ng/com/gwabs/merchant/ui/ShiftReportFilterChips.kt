/*
 * Draws the period filter chips inside a flow row, reading and writing three states that the
 * caller owns. A fixed-period chip shows as selected only when custom mode is off and the shared
 * selection equals that chip's window. Tapping one stores its window and turns custom mode off.
 * The custom chip only flips the flag, and the closing flag is only read here.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import ng.com.gwabs.merchant.R
import ng.com.gwabs.merchant.data.CashierAccount

/**
 * The filter-bar chip row: fixed report periods, the current shift when one
 * is open, and a toggle for a custom range. Chips are disabled while closing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ShiftReportFilterChips(
    todayBounds: ReportWindow,
    yesterdayBounds: ReportWindow,
    last7Bounds: ReportWindow,
    last30Bounds: ReportWindow,
    last90Bounds: ReportWindow,
    shiftStartedAtMs: Long?,
    actor: CashierAccount,
    customState: MutableState<Boolean>,
    selectionState: MutableState<ReportWindow>,
    closingState: MutableState<Boolean>,
) {
    // Delegating with `by` makes each assignment write straight into the caller's MutableState, so
    // the caller sees the new value on its next recomposition.
    var custom by customState
    var selection by selectionState
    val closing by closingState
    // Keying remember on the bounds rebuilds the click lambda when the window changes, so the
    // handler never stores an out-of-date window for this period.
    FilterChip(
        selected = !custom && selection == todayBounds,
        onClick = remember(todayBounds) {
            { selection = todayBounds; custom = false }
        },
        label = { Text(stringResource(R.string.shift_report_filter_today)) },
        enabled = !closing,
    )
    FilterChip(
        selected = !custom && selection == yesterdayBounds,
        onClick = remember(yesterdayBounds) {
            { selection = yesterdayBounds; custom = false }
        },
        label = { Text(stringResource(R.string.shift_report_filter_yesterday)) },
        enabled = !closing,
    )
    FilterChip(
        selected = !custom && selection == last7Bounds,
        onClick = remember(last7Bounds) {
            { selection = last7Bounds; custom = false }
        },
        label = { Text(stringResource(R.string.shift_report_filter_last7)) },
        enabled = !closing,
    )
    FilterChip(
        selected = !custom && selection == last30Bounds,
        onClick = remember(last30Bounds) {
            { selection = last30Bounds; custom = false }
        },
        label = { Text(stringResource(R.string.shift_report_filter_last30)) },
        enabled = !closing,
    )
    FilterChip(
        selected = !custom && selection == last90Bounds,
        onClick = remember(last90Bounds) {
            { selection = last90Bounds; custom = false }
        },
        label = { Text(stringResource(R.string.shift_report_filter_last90)) },
        enabled = !closing,
    )
    // A new window is built on every recomposition, so selection relies on == and on the remember
    // key comparing values rather than object identity.
    if (shiftStartedAtMs != null) {
        // Open-ended window from the start of the actor's current shift.
        val sinceShift = ReportWindow(shiftStartedAtMs, Long.MAX_VALUE, actor.id)
        FilterChip(
            selected = !custom && selection == sinceShift,
            onClick = remember(sinceShift) {
                { selection = sinceShift; custom = false }
            },
            label = { Text(stringResource(R.string.shift_report_filter_current_shift)) },
            enabled = !closing,
        )
    }
    // The unkeyed lambda reads the delegated flag when it runs, so each tap inverts the current
    // value. Going from false to true clears every fixed chip's highlight but keeps the selection.
    // Toggling back highlights that window's chip again.
    FilterChip(
        selected = custom,
        onClick = remember { { custom = !custom } },
        label = { Text(stringResource(R.string.shift_report_filter_custom)) },
        enabled = !closing,
    )
}
