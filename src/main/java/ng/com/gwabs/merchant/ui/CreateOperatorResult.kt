/*
 * Creates a cashier with the given role and PIN on behalf of actor, whose id is passed to the
 * domain layer; its Result is returned as is.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.CashierRole

suspend fun createOperatorResult(
    model: SaleViewModel,
    actor: CashierAccount,
    name: String,
    role: CashierRole,
    pin: CharArray,
): Result<CashierAccount> = model.domain().createCashier(
    actorId = actor.id,
    name = name,
    role = role,
    pin = pin,
)
