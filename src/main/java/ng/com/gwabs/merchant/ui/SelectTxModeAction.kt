/*
 * Passes the mode string unchanged to the view model's selectTxMode.
 */
package ng.com.gwabs.merchant.ui

private class SelectTxModeAction(private val vm: SaleViewModel) : (String) -> Unit {
    override fun invoke(mode: String) {
        vm.selectTxMode(mode)
    }
}
