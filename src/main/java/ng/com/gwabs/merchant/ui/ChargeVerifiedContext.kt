/*
 * Re-reads the session cashier by id and pairs the current active, unlocked record with the
 * terminal status.
 */
package ng.com.gwabs.merchant.ui

import kotlin.Pair
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.TerminalStatus

internal suspend fun SaleViewModel.chargeVerifiedContext(
    sessionActor: CashierAccount,
): Pair<CashierAccount, TerminalStatus>? {
    val svc = domain()
    // Returns null when no active, unlocked operator has this id.
    val freshActor = svc.findActiveUnlockedOperator(sessionActor.id) ?: return null
    return freshActor to SoftPos.status()
}
