package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount

/** Flips the target operator's active flag on behalf of [actor]; the outcome comes back as a Result. */
fun SaleViewModel.toggleOperatorResult(actor: CashierAccount, target: CashierAccount) =
    domain().setCashierActive(actor.id, target.id, !target.active)
