/*
 * Passes the require-PIN flag unchanged to the view model's updateRequirePin.
 */
package ng.com.gwabs.merchant.ui

private class UpdateRequirePinAction(private val vm: SaleViewModel) : (Boolean) -> Unit {
    override fun invoke(requirePin: Boolean) {
        vm.updateRequirePin(requirePin)
    }
}
