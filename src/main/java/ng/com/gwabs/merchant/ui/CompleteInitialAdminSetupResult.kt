/*
 * Creates the first admin cashier through the domain layer and returns its Result unchanged.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount

suspend fun completeInitialAdminSetupResult(
    model: SaleViewModel,
    name: String,
    pin: CharArray,
): Result<CashierAccount> = model.domain().setupInitialAdmin(name, pin)
