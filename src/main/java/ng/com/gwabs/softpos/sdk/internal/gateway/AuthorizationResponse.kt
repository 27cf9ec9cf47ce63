/*
 * Models the three outcomes of one gateway authorization; the interface is sealed, so a `when`
 * over it can cover every case without an else branch.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import ng.com.gwabs.softpos.sdk.CardTransactionDetails

/** Result of one authorization call to the gateway. */
sealed interface AuthorizationResponse {
    data class Approved(
        val authCode: String,
        val rrn: String,
        val stan: String,
        val details: CardTransactionDetails? = null,
    ) : AuthorizationResponse

    data class Declined(
        val responseCode: String,
        val rrn: String?,
        val details: CardTransactionDetails? = null,
    ) : AuthorizationResponse

    /**
     * Carries only a reason, with no response code, RRN or card details.
     */
    data class Refused(val reason: String) : AuthorizationResponse
}
