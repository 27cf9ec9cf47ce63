/*
 * Function object whose every call runs the view model's reset.
 */
package ng.com.gwabs.merchant.ui

private class ResetAction(private val vm: SaleViewModel) : () -> Unit {
    override fun invoke() {
        vm.reset()
    }
}
