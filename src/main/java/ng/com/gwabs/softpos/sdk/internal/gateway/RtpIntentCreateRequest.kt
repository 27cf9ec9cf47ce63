/*
 * Bundles the inputs for creating an RTP intent, with the amount in minor currency units.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

class RtpIntentCreateRequest(
    val requestId: String,
    val tenantId: String,
    val merchantId: String,
    val terminalId: String,
    val amountMinor: Long,
    val currency: String,
    val reference: String,
    val customerPhone: CharArray,
    val attestationTicket: String,
) {
    /**
     * Prints only these three fields, leaving out the customer phone and the attestation ticket.
     */
    override fun toString(): String =
        "RtpIntentCreateRequest(requestId=$requestId, terminalId=$terminalId, amountMinor=$amountMinor)"
}
