/*
 * Asks the domain service whether this cashier's id may manage the terminal.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount

fun SaleViewModel.deactivateCradleAllowed(actor: CashierAccount): Boolean =
    domain().canManageTerminal(actor.id)
