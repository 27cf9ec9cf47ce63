/*
 * Top-level functions read and write the shift-report screen's Compose state holders, each through
 * one `.value` or `.intValue` access. Compose snapshot tracking observes these accesses. The
 * caller creates and owns every holder and passes it in, so these functions keep no state of their
 * own. A private helper turns an inclusive day range in a time zone into a millisecond window with
 * an exclusive end.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZoneId
import kotlin.Pair
import ng.com.gwabs.merchant.data.ClosedShift
import ng.com.gwabs.merchant.data.ShiftReport

/**
 * A null result means no report window is chosen, so callers must handle that case.
 */
fun getSelection(selection: MutableState<ReportWindow?>): ReportWindow? = selection.value

fun setSelection(selection: MutableState<ReportWindow?>, value: ReportWindow?) {
    selection.value = value
}

fun getCustom(custom: MutableState<Boolean>): Boolean = custom.value

fun setCustom(custom: MutableState<Boolean>, value: Boolean) {
    custom.value = value
}

/**
 * The matching setter further down is private, so only code in this file can change this flag.
 */
fun getClosing(closing: MutableState<Boolean>): Boolean = closing.value

/**
 * The password stays as raw typed text; nothing here checks or clears it.
 */
fun getPassword(password: MutableState<String>): String = password.value

fun setPassword(password: MutableState<String>, value: String) {
    password.value = value
}

fun getError(error: MutableState<String>): String = error.value

fun setError(error: MutableState<String>, value: String) {
    error.value = value
}

/** Window covering whole days from [first] through [last] in [zone]; the end is exclusive. */
private fun window(zone: ZoneId, first: LocalDate, last: LocalDate) = ReportWindow(
    fromMs = first.atStartOfDay(zone).toInstant().toEpochMilli(),
    toMs = last.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
)

/**
 * These date fields hold unparsed strings; turning them into a window is left to other code.
 */
private fun getFirst(first: MutableState<String>): String = first.value

private fun setFirst(first: MutableState<String>, value: String) {
    first.value = value
}

private fun getLast(last: MutableState<String>): String = last.value

private fun setLast(last: MutableState<String>, value: String) {
    last.value = value
}

/**
 * This uses `MutableIntState.intValue`, which stores a primitive `Int` without boxing. The
 * revision holder below is a boxed `MutableState<Int>` instead.
 */
private fun getSelectedTab(selectedTab: MutableIntState): Int = selectedTab.intValue

private fun setSelectedTab(selectedTab: MutableIntState, value: Int) {
    selectedTab.intValue = value
}

private fun getPrevious(previous: MutableState<List<ClosedShift>>): List<ClosedShift> = previous.value

/**
 * The holder sees a change only when a new list is assigned. Editing an existing list in place
 * goes unnoticed.
 */
private fun setPrevious(previous: MutableState<List<ClosedShift>>, value: List<ClosedShift>) {
    previous.value = value
}

private fun getApprovers(approvers: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = approvers.value

/**
 * Each pair is stored and returned exactly as given; its two strings are never interpreted here.
 */
private fun setApprovers(approvers: MutableState<List<Pair<String, String>>>, value: List<Pair<String, String>>) {
    approvers.value = value
}

private fun getRevision(revision: MutableState<Int>): Int = revision.value

private fun setRevision(revision: MutableState<Int>, value: Int) {
    revision.value = value
}

private fun getReport(report: MutableState<ShiftReport?>): ShiftReport? = report.value

/**
 * Passing null clears the current report.
 */
private fun setReport(report: MutableState<ShiftReport?>, value: ShiftReport?) {
    report.value = value
}

private fun getMessage(message: MutableState<String>): String = message.value

private fun setMessage(message: MutableState<String>, value: String) {
    message.value = value
}

private fun setClosing(closing: MutableState<Boolean>, value: Boolean) {
    closing.value = value
}

private fun getConfirm(confirm: MutableState<Boolean>): Boolean = confirm.value

private fun setConfirm(confirm: MutableState<Boolean>, value: Boolean) {
    confirm.value = value
}

private fun getCashDropNaira(cashDropNaira: MutableState<String>): String = cashDropNaira.value

/**
 * The cash drop amount stays as entered text and is never converted to a number here.
 */
private fun setCashDropNaira(cashDropNaira: MutableState<String>, value: String) {
    cashDropNaira.value = value
}

private fun getHandoverNote(handoverNote: MutableState<String>): String = handoverNote.value

private fun setHandoverNote(handoverNote: MutableState<String>, value: String) {
    handoverNote.value = value
}

private fun getSelectedId(selectedId: MutableState<String>): String = selectedId.value

private fun setSelectedId(selectedId: MutableState<String>, value: String) {
    selectedId.value = value
}

private fun getUsePin(usePin: MutableState<Boolean>): Boolean = usePin.value

/**
 * This flag only records whether PIN mode is chosen; nothing in this file reads it for any other
 * purpose.
 */
private fun setUsePin(usePin: MutableState<Boolean>, value: Boolean) {
    usePin.value = value
}
