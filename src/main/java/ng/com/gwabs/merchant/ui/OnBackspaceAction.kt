/*
 * Function object whose every call runs the view model's onBackspace.
 */
package ng.com.gwabs.merchant.ui

private class OnBackspaceAction(private val vm: SaleViewModel) : () -> Unit {
    override fun invoke() {
        vm.onBackspace()
    }
}
