/*
 * Turns an AuthorizationRequest into a WireRequest through the companion factory. The factory
 * copies fields one to one, Base64-encodes the encrypted card data and the PIN block, and attaches
 * PIN metadata only alongside a PIN block. The constructor's check runs for every instance,
 * whether it is built by from or directly.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import java.util.Base64

import ng.com.gwabs.softpos.sdk.SplitInstructions

/**
 * Wire form of an [AuthorizationRequest]: binary fields are Base64-encoded, and the PIN block
 * format is named explicitly whenever a PIN block is present.
 */
internal class WireRequest(
    val requestId: String,
    val tenantId: String,
    val merchantId: String,
    val terminalId: String,
    val type: String,
    val amountMinor: Long,
    val currency: String,
    val localDateTime: String,
    val posEntryMode: String,
    val cvm: String,
    val maskedPan: String,
    val encryptedData: String?,
    val cardKsn: String?,
    val aid: String,
    val pinFormat: String?,
    val pinBlock: String?,
    val pinKsn: String?,
    val emvData: String,
    val attestationTicket: String,
    val cardFingerprint: String? = null,
    val location: AuthorizationRequest.Location? = null,
    val subMerchantId: String? = null,
    val branchId: String? = null,
    val orderDescription: String? = null,
    val metadata: Map<String, String>? = null,
    /** Digest of the pilot clear-card payload, when one is present. */
    val pilotDigest: String? = null,
    val splitRuleId: String? = null,
) {
    /**
     * Null means no split; otherwise the ID must fully match SplitInstructions.RULE_ID, or
     * construction throws IllegalArgumentException.
     */
    init {
        require(splitRuleId == null || SplitInstructions.RULE_ID.matches(splitRuleId)) {
            "Invalid split rule ID"
        }
    }

    /** Omits card and PIN fields. */
    override fun toString(): String =
        "WireRequest(requestId=$requestId, terminalId=$terminalId, amountMinor=$amountMinor)"

    companion object {
        /** ISO 9564 PIN block format 4. */
        const val PIN_FORMAT = "ISO9564-4"

        fun from(r: AuthorizationRequest): WireRequest {
            // Uses the standard Base64 alphabet with padding; null inputs stay null through let.
            val b64 = Base64.getEncoder()
            // The presence of the PIN block alone decides all of the PIN fields below.
            val hasPin = r.pinBlock != null
            // A PIN block without its KSN throws IllegalArgumentException before anything is
            // built; a KSN without a block is accepted but dropped.
            require(!(hasPin && r.pinKsn == null)) { "PIN block without KSN" }
            // Other fields pass through unchanged; splitRuleId is checked again by init, so an
            // invalid ID makes from throw too.
            return WireRequest(
                requestId = r.requestId, tenantId = r.tenantId, merchantId = r.merchantId,
                terminalId = r.terminalId, type = r.type, amountMinor = r.amountMinor,
                currency = r.currency, localDateTime = r.localDateTime,
                posEntryMode = r.posEntryMode, cvm = r.cvm, maskedPan = r.maskedPan,
                encryptedData = r.encryptedCardData?.let(b64::encodeToString),
                cardKsn = r.cardKsn, aid = r.aid,
                pinFormat = if (hasPin) PIN_FORMAT else null,
                pinBlock = r.pinBlock?.let(b64::encodeToString),
                pinKsn = if (hasPin) r.pinKsn else null,
                emvData = r.emvData, attestationTicket = r.attestationTicket,
                cardFingerprint = r.cardFingerprint, location = r.location,
                subMerchantId = r.subMerchantId, branchId = r.branchId,
                orderDescription = r.orderDescription, metadata = r.metadata,
                pilotDigest = r.pilotClearCard?.canonicalDigest(),
                splitRuleId = r.splitRuleId,
            )
        }
    }
}
