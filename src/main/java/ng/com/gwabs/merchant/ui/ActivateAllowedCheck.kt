/*
 * Returns whether the given cashier may manage the terminal, using the domain's check.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount

private class ActivateAllowedCheck(
    private val model: SaleViewModel,
    private val actor: CashierAccount,
) {
    suspend operator fun invoke(): Boolean = model.domain().canManageTerminal(actor.id)
}
