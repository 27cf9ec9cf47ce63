/*
 * Carries the outcome of an operation status lookup: the payment operation state, plus optional
 * reference codes and card details.
 */
package ng.com.gwabs.softpos.sdk

data class OperationStatusResult(
    val state: PaymentOperationState,
    val rrn: String? = null,
    val stan: String? = null,
    val authCode: String? = null,
    val responseCode: String? = null,
    val details: CardTransactionDetails? = null,
)
