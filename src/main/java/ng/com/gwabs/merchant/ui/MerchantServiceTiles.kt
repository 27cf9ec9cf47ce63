/*
 * Emits up to four service tiles into a flow row. Each tile appears only when its capability flag
 * is true and serviceAllowed accepts its service codes from enabledServices. Card Payment, Cash
 * Out and Card Balance all depend on canAcceptCard, while Bank Transfer depends on
 * canAcceptTransfer. Every tile gets weight 1, so tiles on the same line split its width equally.
 * When no tile passes, nothing is emitted.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class MerchantServiceTiles(
    private val canAcceptCard: Boolean,
    private val onStartSale: () -> Unit,
    private val canAcceptTransfer: Boolean,
    private val onStartBankTransfer: () -> Unit,
    private val onOpenCashOut: () -> Unit,
    private val onOpenBalanceEnquiry: () -> Unit,
    private val enabledServices: Set<String>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.invoke() {
            if (canAcceptCard && serviceAllowed(enabledServices, "CARD_PURCHASE")) GwabsIconGridTile(
                "Card Payment",
                DrawerIconKind.CARD,
                onStartSale,
                Modifier.weight(1f),
            )
            // This is the only tile gated by canAcceptTransfer, and the only one given
            // GwabsEmerald as an extra argument.
            if (canAcceptTransfer && serviceAllowed(enabledServices, "PAY_BY_TRANSFER")) GwabsIconGridTile(
                "Bank Transfer",
                DrawerIconKind.BANK,
                onStartBankTransfer,
                Modifier.weight(1f),
                GwabsEmerald,
            )
            // Cash Out passes two service codes to serviceAllowed, not one.
            if (canAcceptCard && serviceAllowed(enabledServices, "AGENCY_CASHOUT", "AGENCY_BANKING")) GwabsIconGridTile(
                "Cash Out",
                DrawerIconKind.CASHOUT,
                onOpenCashOut,
                Modifier.weight(1f),
            )
            // Card Balance also passes two codes, and it still needs canAcceptCard as well.
            if (canAcceptCard && serviceAllowed(enabledServices, "BALANCE_ENQUIRY", "CARD_BALANCE_ENQUIRY")) GwabsIconGridTile(
                "Card Balance",
                DrawerIconKind.BALANCE,
                onOpenBalanceEnquiry,
                Modifier.weight(1f),
            )
    }
}

/**
 * Same rule as AccessPolicy.filterDestinationsByEnabledServices: codes are compared trimmed and
 * uppercased, and an empty enabled set (services not configured) allows everything.
 */
private fun serviceAllowed(enabledServices: Set<String>, vararg codes: String): Boolean {
    val enabled = enabledServices.map { it.trim().uppercase() }.filter { it.isNotEmpty() }.toSet()
    return enabled.isEmpty() || codes.any(enabled::contains)
}
