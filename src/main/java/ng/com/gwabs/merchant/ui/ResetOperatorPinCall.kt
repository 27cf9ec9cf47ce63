package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount

/** Reset another operator's PIN. */
internal fun resetOperatorPinCall(
    model: SaleViewModel,
    actor: CashierAccount,
    targetId: String,
    newPin: CharArray,
): Result<CashierAccount> = model.domain().resetCashierPin(actor.id, targetId, newPin)
