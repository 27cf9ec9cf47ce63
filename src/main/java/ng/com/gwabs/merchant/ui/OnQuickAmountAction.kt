/*
 * Passes the Long quick amount unchanged to the view model's onQuickAmount.
 */
package ng.com.gwabs.merchant.ui

private class OnQuickAmountAction(private val vm: SaleViewModel) : (Long) -> Unit {
    override fun invoke(amount: Long) {
        vm.onQuickAmount(amount)
    }
}
