/*
 * Checks that the given cashier may manage the terminal before a Cradle activation runs.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount

internal class ActivateWithCradleAllowedCheck(
    private val model: SaleViewModel,
    private val actor: CashierAccount,
) {
    suspend operator fun invoke(): Boolean = model.domain().canManageTerminal(actor.id)
}
