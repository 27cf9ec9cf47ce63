/*
 * Passes each keyed digit, as an Int, to the view model's onDigit.
 */
package ng.com.gwabs.merchant.ui

private class OnDigitAction(private val vm: SaleViewModel) : (Int) -> Unit {
    override fun invoke(digit: Int) {
        vm.onDigit(digit)
    }
}
