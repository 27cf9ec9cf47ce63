/*
 * Passes the chosen SDK AccountType unchanged to the view model's selectAccountType and does
 * nothing else.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.softpos.sdk.AccountType

private class SelectAccountTypeAction(private val vm: SaleViewModel) : (AccountType) -> Unit {
    override fun invoke(accountType: AccountType) {
        vm.selectAccountType(accountType)
    }
}
