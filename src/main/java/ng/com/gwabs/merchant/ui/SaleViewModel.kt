/*
 * Helpers for the sale flow: a check on whether a stored vault profile may serve the current
 * operator, display labels for account types, and a test for states where a payment is still under
 * way. None of them hold state.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierRole
import ng.com.gwabs.merchant.tms.RemoteMerchantProfile
import ng.com.gwabs.softpos.sdk.AccountType

/**
 * Whether the stored vault profile may serve the signed-in operator.
 * Cashiers need their own cashier profile; other roles need a matching
 * role or the same profile id.
 */
internal fun isVaultSessionCompatible(
    operatorId: String?,
    operatorRole: CashierRole?,
    vaultProfile: RemoteMerchantProfile,
): Boolean {
    // With no known role, the profile is accepted without looking at the id.
    if (operatorRole == null) return true
    // A known id must equal the profile id; a null id skips this check.
    if (operatorId != null && operatorId != vaultProfile.id) return false
    if (operatorRole == CashierRole.CASHIER) {
        // Cashiers need both a cashier profile and an exact id match.
        return vaultProfile.role == CashierRole.CASHIER && operatorId == vaultProfile.id
    }
    // Other roles pass on either a role match or an id match. For example, a null id with the same
    // role as the profile returns true.
    return operatorRole == vaultProfile.role || operatorId == vaultProfile.id
}

internal fun AccountType.displayLabel(): String =
    when (this) {
        AccountType.DEFAULT -> "Default"
        AccountType.SAVINGS -> "Savings"
        AccountType.CURRENT -> "Current"
        AccountType.CREDIT -> "Credit"
    }

/** True while a payment is in flight or awaiting customer approval. */
internal fun SaleState.isInFlight(): Boolean =
    this is SaleState.InProgress ||
        this is SaleState.AwaitingQrScan ||
        this is SaleState.AwaitingRtpApproval
