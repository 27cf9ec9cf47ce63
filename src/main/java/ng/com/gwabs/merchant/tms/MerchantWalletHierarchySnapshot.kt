/*
 * Groups one partner's consolidated Long balances, main account, sub-accounts, recent movements
 * and PIN flag into a data class with generated equality and copy.
 */
package ng.com.gwabs.merchant.tms

data class MerchantWalletHierarchySnapshot(
    val partnerId: String,
    val businessName: String,
    val role: String,
    val consolidatedAvailableMinor: Long,
    val consolidatedPendingMinor: Long,
    val mainAccount: MerchantSubAccountItem,
    val subAccounts: List<MerchantSubAccountItem>,
    val recentMovements: List<SubAccountMovementItem>,
    val pinConfigured: Boolean
)
