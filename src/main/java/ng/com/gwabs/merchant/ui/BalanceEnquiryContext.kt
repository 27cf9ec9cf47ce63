/*
 * Returns null when the session's cashier is not found by findActiveUnlockedOperator. Otherwise it
 * pairs the cashier it looked up with the current SoftPos terminal status.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.TerminalStatus

/** Verifies the balance-enquiry actor and returns the live terminal status. */
internal suspend fun SaleViewModel.balanceEnquiryContext(
    sessionActor: CashierAccount,
): Pair<CashierAccount, TerminalStatus>? {
    val svc = domain()
    val cashier =
        svc.findActiveUnlockedOperator(sessionActor.id) ?: return null
    val status = SoftPos.status()
    return cashier to status
}
