/*
 * Filter choices for the history list, grouping entries by outcome.
 */
package ng.com.gwabs.merchant.ui

// ── Filter model ────────────────────────────────────────────────────────────
enum class HistoryFilter {
    ALL,
    APPROVED,
    NEEDS_ACTION,
    DECLINED_REVERSED
}
