/*
 * Passes the chosen payment rail unchanged to the view model's selectRail.
 */
package ng.com.gwabs.merchant.ui

private class SelectRailAction(private val vm: SaleViewModel) : (PaymentRailChoice) -> Unit {
    override fun invoke(rail: PaymentRailChoice) {
        vm.selectRail(rail)
    }
}
