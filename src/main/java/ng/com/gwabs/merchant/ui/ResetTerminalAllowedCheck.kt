package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount

/**
 * Whether [actor] may manage the terminal, as decided by the domain.
 */
internal fun resetTerminalAllowedCheck(
    model: SaleViewModel,
    actor: CashierAccount,
): Boolean = model.domain().canManageTerminal(actor.id)
