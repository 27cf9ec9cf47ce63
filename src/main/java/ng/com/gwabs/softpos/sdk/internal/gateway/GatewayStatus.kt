/*
 * Holds a card transaction's gateway outcome. The status string is compared against the companion
 * constants, and the reference, trace, authorization and response codes, reason and card details
 * are all optional.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import ng.com.gwabs.softpos.sdk.CardTransactionDetails

data class GatewayStatus(
    val status: String,
    val rrn: String?,
    val stan: String?,
    val authCode: String?,
    val responseCode: String?,
    val reason: String? = null,
    val details: CardTransactionDetails? = null,
) {
    /**
     * PaymentOperations maps these values; any other status string becomes UNAVAILABLE.
     */
    companion object {
        const val APPROVED = "APPROVED"
        const val DECLINED = "DECLINED"
        const val REFUSED = "REFUSED"
        const val REVERSED = "REVERSED"
        const val ERROR = "ERROR"
        const val PENDING_REVERSAL = "PENDING_REVERSAL"
    }
}
