/*
 * The merchant's branding as the store keeps it in one row: display and bank names, the two
 * brand colours, the receipt footer, the merchant address and the reconciliation alert flag. The
 * defaults are what a store returns before branding was ever saved.
 */
package ng.com.gwabs.merchant.data

data class TenantBranding(
    val merchantDisplayName: String = "Acme Merchant",
    val tenantBankName: String = "GWABS SoftPOS",
    val primaryColorHex: String = "#2B59DA",
    val accentColorHex: String = "#10B981",
    val receiptFooter: String = "Thank you for your patronage",
    /** Set when a transaction needs reconciling; editing branding never changes it. */
    val reconciliationAlertRequired: Boolean = false,
    val merchantAddress: String = "",
)
