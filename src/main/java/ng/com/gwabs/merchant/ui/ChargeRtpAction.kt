/*
 * Passes the payer ID CharArray reference itself to the view model's chargeRtp.
 */
package ng.com.gwabs.merchant.ui

private class ChargeRtpAction(private val vm: SaleViewModel) : (CharArray) -> Unit {
    override fun invoke(payerId: CharArray) {
        vm.chargeRtp(payerId)
    }
}
