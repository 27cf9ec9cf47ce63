/*
 * Function object whose every call runs the view model's leaveTransfer.
 */
package ng.com.gwabs.merchant.ui

private class LeaveTransferAction(private val vm: SaleViewModel) : () -> Unit {
    override fun invoke() {
        vm.leaveTransfer()
    }
}
