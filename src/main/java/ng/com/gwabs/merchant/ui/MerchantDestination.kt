/*
 * Enumerates the merchant app's screens, each carrying a fixed title string and a flag that is set
 * on five of them as root tabs.
 */
package ng.com.gwabs.merchant.ui

/**
 * isRootTab defaults to false, so only HOME, PAYMENTS, HISTORY, MERCHANT_SERVICES_HUB and
 * ACCOUNT_HUB are flagged; ACCOUNTS passes false explicitly, matching the default.
 */
enum class MerchantDestination(val title: String, val isRootTab: Boolean = false) {
    /**
     * Declaration order fixes each ordinal and the order of entries, so reordering changes both.
     */
    HOME("Example SoftPOS", true),
    PAYMENTS("Accept Payment", true),
    ACCOUNTS("Business Accounts", false),
    INTERNAL_TRANSFER_FLOW("Internal Transfer"),
    BANK_TRANSFER_FLOW("Send to Bank"),
    HISTORY("Transaction History", true),
    EOD_REPORT("End-of-Day Report"),
    MERCHANT_SERVICES_HUB("Business", true),
    SERVICE_STORE("Online Store & Inventory"),
    SERVICE_PAYMENT_LINKS("Payment Links"),
    SERVICE_INVOICES("Invoices & Customers"),
    SERVICE_CATALOGUE("Quick Catalogue Checkout"),
    SERVICE_MARKETING("Marketing Studio"),
    SERVICE_ACADEMY("Merchant Academy"),
    TEAM("Team & Staff Access"),
    TERMINALS_HARDWARE("Terminals & Printers"),
    MANAGE_SERVICES("Manage Services"),
    RECEIPT_PREVIEW("Receipt Preview"),
    SECURITY_PIN("Security & Transaction PIN"),
    BUSINESS_PROFILE_KYC("Business Profile & KYC"),
    SUPPORT_DISPUTES("Disputes & Support"),
    APP_PREFERENCES("App Preferences"),
    TERMINAL_DIAGNOSTICS("Terminal Diagnostics"),
    ACCOUNT_HUB("Account", true),
}
