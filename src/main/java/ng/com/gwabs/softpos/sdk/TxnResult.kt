/*
 * Models a transaction's outcome as one of three closed cases, each carrying the caller's
 * reference, so a `when` over them needs no else branch. Shared card fields such as scheme and AID
 * are read through the optional details object, so callers can read them without first matching on
 * the case.
 */
package ng.com.gwabs.softpos.sdk

public sealed interface TxnResult {
    public val reference: String

    /**
     * Card and transaction details, or null when none are available.
     * [Error] always reports null.
     */
    public val details: CardTransactionDetails? get() = null

    /**
     * Each accessor here forwards to details with a safe call, so it yields null whenever details
     * is null; for Error that is every time, because Error never overrides details.
     */
    public val scheme: String? get() = details?.scheme

    public val aid: String? get() = details?.aid

    public val cvmUsed: String? get() = details?.cvmUsed

    public val applicationLabel: String? get() = details?.applicationLabel

    public val issuerCountryCode: String? get() = details?.issuerCountryCode

    public val timestampEpochSeconds: Long? get() = details?.timestampEpochSeconds

    public val switchLeg: String? get() = details?.switchLeg

    /**
     * Only Approved carries authCode, rrn and stan, and its maskedPan is non-null, whereas
     * Declined may have none.
     */
    public data class Approved(
        override val reference: String,
        public val maskedPan: String,
        public val authCode: String,
        public val rrn: String,
        /**
         * Request id assigned by the server. Empty when none was given.
         */
        public val requestId: String = "",
        override val details: CardTransactionDetails? = null,
        /**
         * Null when no value is available.
         */
        public val stan: String? = null,
        /** The payment intent (QR, RTP) this result settles; null for card payments. */
        public val intentId: String? = null,
    ) : TxnResult

    /**
     * The transaction was declined. [responseCode] carries the response code.
     *
     * [requestId] is empty when no id was assigned.
     */
    public data class Declined(
        override val reference: String,
        public val maskedPan: String?,
        public val responseCode: String,
        public val requestId: String = "",
        override val details: CardTransactionDetails? = null,
        /** The payment intent (QR, RTP) this result settles; null for card payments. */
        public val intentId: String? = null,
    ) : TxnResult

    /**
     * The transaction failed without an approval or decline. [code] is the
     * error category, [reference] is the caller's reference.
     *
     * [requestId] is null when no id was assigned.
     */
    public data class Error(
        override val reference: String,
        public val code: ErrorCode,
        public val requestId: String? = null,
        /** The payment intent (QR, RTP) this result settles; null for card payments. */
        public val intentId: String? = null,
    ) : TxnResult
}
