/*
 * Function object whose every call runs the view model's chargeQr.
 */
package ng.com.gwabs.merchant.ui

private class ChargeQrAction(private val vm: SaleViewModel) : () -> Unit {
    override fun invoke() {
        vm.chargeQr()
    }
}
