/*
 * Categories assigned to each unified transaction item through its category field.
 */
package ng.com.gwabs.merchant.ui

enum class UnifiedTxnCategory {
    CARD_POS,
    BANK_TRANSFER_IN,
    BANK_PAYOUT,
    INTERNAL_TRANSFER,
    FEE_OR_SETTLEMENT,
    OTHER
}
