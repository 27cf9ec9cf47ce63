/*
 * Returns whatever the view model's hasChargeableAmount reports and computes nothing itself.
 */
package ng.com.gwabs.merchant.ui

private class HasChargeableAmountAction(private val vm: SaleViewModel) : () -> Boolean {
    override fun invoke(): Boolean {
        return vm.hasChargeableAmount()
    }
}
