/*
 * Describes one drawer row: its destination, label and icon, plus an accounts tab that is optional
 * and defaults to null.
 */
package ng.com.gwabs.merchant.ui

internal data class DrawerNavEntry(
    val destination: MerchantDestination,
    val label: String,
    val icon: DrawerIconKind,
    val accountsSection: AccountsSectionTab? = null,
)
