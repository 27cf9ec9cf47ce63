/*
 * Function object whose every call runs the view model's onClearAmount.
 */
package ng.com.gwabs.merchant.ui

private class OnClearAmountAction(private val vm: SaleViewModel) : () -> Unit {
    override fun invoke() {
        vm.onClearAmount()
    }
}
