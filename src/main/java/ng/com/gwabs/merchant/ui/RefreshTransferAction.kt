/*
 * Function object whose every call runs the view model's refreshTransfer.
 */
package ng.com.gwabs.merchant.ui

private class RefreshTransferAction(private val vm: SaleViewModel) : () -> Unit {
    override fun invoke() {
        vm.refreshTransfer()
    }
}
