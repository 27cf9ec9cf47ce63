package ng.com.gwabs.softpos.sdk

/** In-flight lifecycle events delivered to an [RtpTxnListener]. */
public sealed interface RtpTxnEvent {

    /** The request is being sent. */
    public data object SendingRequest : RtpTxnEvent

    /**
     * RTP intent accepted; waiting for the customer to approve it.
     */
    public data class AwaitingCustomerApproval(
        val intentId: String,
        /** Display-safe, masked phone number. */
        val maskedPhone: String,
        /** Unix-seconds expiry of the intent. */
        val expiresAtEpochSeconds: Long,
    ) : RtpTxnEvent
}
