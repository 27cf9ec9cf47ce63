/*
 * Wraps a SaleViewModel as a no-argument function that refreshes its licence status.
 */
package ng.com.gwabs.merchant.ui

class RefreshLicenseStatusAction(
    private val receiver: SaleViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.refreshLicenseStatus()
    }
}
