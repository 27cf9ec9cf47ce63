/*
 * Represents one immutable transaction request whose init block checks every field at
 * construction, so any instance that exists has passed them. The secondary constructor and the
 * custom copy overload both leave out split instructions. Each forwards to the full form, so every
 * path runs the same checks.
 */
package ng.com.gwabs.softpos.sdk

/**
 * A single transaction request, built by the merchant and validated locally.
 *
 * Invalid input throws [IllegalArgumentException] at construction.
 */
data class TxnRequest(
    /** Amount in minor units (kobo), > 0. */
    val amountMinor: Long,
    /** Merchant reference for the transaction, at most 64 characters. */
    val reference: String,
    val type: TxnType = TxnType.PURCHASE,
    /** ISO-4217 numeric currency. */
    val currency: String = "566",
    /** Require a PIN (CVM). */
    val requirePin: Boolean = false,
    /** Sub-merchant ID (letters, digits, '.', '_', '-'; at most 64 characters). */
    val subMerchantId: String? = null,
    /** Branch ID (letters, digits, '.', '_', '-'; at most 64 characters). */
    val branchId: String? = null,
    /** Human-readable description (1 to 120 printable ASCII chars). */
    val orderDescription: String? = null,
    /** Partner-assigned metadata. ≤ 10 pairs. */
    val metadata: Map<String, String>? = null,
    /** Optional split settlement instructions. See [SplitInstructions]. */
    val splitInstructions: SplitInstructions?,
) {
    /**
     * Needed because the primary constructor gives splitInstructions no default. Delegating with
     * null still runs the init checks.
     */
    constructor(
        amountMinor: Long,
        reference: String,
        type: TxnType = TxnType.PURCHASE,
        currency: String = "566",
        requirePin: Boolean = false,
        subMerchantId: String? = null,
        branchId: String? = null,
        orderDescription: String? = null,
        metadata: Map<String, String>? = null,
    ) : this(amountMinor, reference, type, currency, requirePin, subMerchantId, branchId, orderDescription, metadata, null)

    /**
     * The checks run in order, and the first one that fails throws, so each construction reports
     * only one problem. A PURCHASE of 0 fails, a BALANCE_INQUIRY of 0 passes, and
     * 1_000_000_000_000 fails for every type.
     */
    init {
        // Amount: 1 up to (but excluding) 1 trillion minor units, except Balance Inquiry which may be zero.
        require((amountMinor in 1..999_999_999_999L) ||
            (type == TxnType.BALANCE_INQUIRY && amountMinor == 0L)) { "amountMinor out of range" }
        require(reference.isNotBlank()) { "reference is required" }
        // Length counts UTF-16 chars, not bytes.
        require(reference.length <= 64) { "reference is at most 64 characters" }
        // A null ID skips the check. An empty string fails because the pattern needs at least one
        // character.
        require(subMerchantId == null || PARTNER_ID.matches(subMerchantId)) { "Invalid sub-merchant ID" }
        require(branchId == null || PARTNER_ID.matches(branchId)) { "Invalid branch ID" }
        // The range ' '..'~' covers the printable ASCII characters, so a tab or a newline is
        // rejected.
        require(orderDescription == null || (orderDescription.length in 1..120 && orderDescription.all { it in ' '..'~' })) { "Invalid order description" }
        // An empty map passes. With 11 pairs it fails, and one bad key or value rejects the whole
        // map.
        require(metadata == null || (metadata.size <= 10 && metadata.all { META_KEY.matches(it.key) && META_VALUE.matches(it.value) })) { "Invalid metadata" }
    }

    /** Copies every field except [splitInstructions], which is kept as is. */
    fun copy(
        amountMinor: Long = this.amountMinor,
        reference: String = this.reference,
        type: TxnType = this.type,
        currency: String = this.currency,
        requirePin: Boolean = this.requirePin,
        subMerchantId: String? = this.subMerchantId,
        branchId: String? = this.branchId,
        orderDescription: String? = this.orderDescription,
        metadata: Map<String, String>? = this.metadata,
    ): TxnRequest = copy(amountMinor, reference, type, currency, requirePin, subMerchantId, branchId, orderDescription, metadata, splitInstructions)

    /**
     * Regex.matches needs the whole string to match, so the braces bound the total length.
     */
    private companion object {
        val PARTNER_ID = Regex("[A-Za-z0-9._-]{1,64}")
        val META_KEY = Regex("[A-Za-z0-9._-]{1,40}")
        val META_VALUE = Regex("[A-Za-z0-9._:/ -]{1,120}")
    }
}
