/*
 * Function object whose every call runs the view model's cancel.
 */
package ng.com.gwabs.merchant.ui

private class CancelAction(private val vm: SaleViewModel) : () -> Unit {
    override fun invoke() {
        vm.cancel()
    }
}
