package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount

/** Whether [actor] may run a parameter sync on this terminal. */
internal fun SaleViewModel.canManageTerminalFor(actor: CashierAccount): Boolean =
    domain().canManageTerminal(actor.id)
