/*
 * Filter options for the unified history list, each with a label.
 */
package ng.com.gwabs.merchant.ui

enum class UnifiedHistoryFilter(val label: String) {
    ALL("All"),
    INFLOW("Inflow"),
    OUTFLOW("Outflow"),
    CARD_POS("Card POS"),
    TRANSFERS("Transfers"),
    NEEDS_ACTION("Needs Action")
}
