/*
 * Authenticates a cashier through the view model's domain and returns its AuthOutcome directly.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.AuthOutcome

internal suspend fun signInOutcome(
    viewModel: SaleViewModel,
    cashierId: String,
    pin: CharArray
): AuthOutcome = viewModel.domain().authenticateCashier(cashierId, pin)
