/*
 * Function object whose every call runs the view model's chargeTransfer.
 */
package ng.com.gwabs.merchant.ui

private class ChargeTransferAction(private val vm: SaleViewModel) : () -> Unit {
    override fun invoke() {
        vm.chargeTransfer()
    }
}
