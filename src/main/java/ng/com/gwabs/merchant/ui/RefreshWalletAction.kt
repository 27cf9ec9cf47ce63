/*
 * Function object whose every call runs the view model's refreshWallet.
 */
package ng.com.gwabs.merchant.ui

private class RefreshWalletAction(private val vm: SaleViewModel) : () -> Unit {
    override fun invoke() {
        vm.refreshWallet()
    }
}
