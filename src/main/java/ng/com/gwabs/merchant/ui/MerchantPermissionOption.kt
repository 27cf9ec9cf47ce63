/*
 * One permission choice: key, display label, group name and description text.
 */
package ng.com.gwabs.merchant.ui

data class MerchantPermissionOption(
    val key: String,
    val label: String,
    val group: String,
    val description: String
)
