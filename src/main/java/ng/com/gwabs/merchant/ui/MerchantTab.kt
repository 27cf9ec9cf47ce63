/*
 * Lists the merchant app's tabs, and their declaration order sets each tab's ordinal.
 */
package ng.com.gwabs.merchant.ui

enum class MerchantTab { DASHBOARD, SALE, GROWTH_HUB, HISTORY, DIAGNOSTICS, TMS_LAB, REPORT, SETTINGS, ADMIN }
