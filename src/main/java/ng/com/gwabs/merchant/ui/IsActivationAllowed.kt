/*
 * Allows activation only when the domain reports that the actor's id may manage the terminal.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount

internal suspend fun isActivationAllowed(vm: SaleViewModel, actor: CashierAccount): Boolean = vm.domain().canManageTerminal(actor.id)
