/*
 * Lists the account section tabs, each with its display label.
 */
package ng.com.gwabs.merchant.ui

enum class AccountsSectionTab(val label: String) {
    OVERVIEW("Overview"),
    INTERNAL_TRANSFER("Internal Transfer"),
    SEND_TO_BANK("Send to Bank"),
    SETTLEMENT_BANK("Settlement Bank"),
}
