/*
 * Lists the Growth Hub sections, each carrying the display label it is built with. The declaration
 * order sets each constant's ordinal.
 */
package ng.com.gwabs.merchant.ui

enum class GrowthHubSection(val label: String) {
    STORE_INVENTORY("Online Store & Inventory"),
    SALES_LINKS("Payment Links"),
    POS_PRO("Quick Catalogue Checkout"),
    INVOICES("Invoices & Customers"),
    AI_STUDIO("Marketing Studio"),
    ACADEMY("Merchant Academy"),
    SUPPORT("Support & FAQ"),
    PROFILE_KYC("Business Profile & KYC"),
}
