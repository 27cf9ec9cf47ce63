/*
 * Carries one card authorization and rejects any mix of card-data sources at construction with
 * IllegalArgumentException. Exactly one source is allowed. It is either DUKPT-encrypted bytes with
 * a KSN, or a pilot clear-card payload with neither of those set.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import ng.com.gwabs.softpos.sdk.SplitInstructions

// --- Authorization ---
//
// Card data and the PIN block are carried as ByteArray; toString() leaves
// them out.
class AuthorizationRequest(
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
    val encryptedCardData: ByteArray?,
    val cardKsn: String?,
    val aid: String,
    val pinBlock: ByteArray?,
    val pinKsn: String?,
    val emvData: String,
    val attestationTicket: String,
    val cardFingerprint: String? = null,
    val location: Location? = null,
    val subMerchantId: String? = null,
    val branchId: String? = null,
    val orderDescription: String? = null,
    val metadata: Map<String, String>? = null,
    val pilotClearCard: PilotClearCardPayload? = null,
    val splitRuleId: String? = null,
) {
    init {
        // A null rule ID is allowed; otherwise the whole string must satisfy
        // SplitInstructions.RULE_ID.
        require(splitRuleId == null || SplitInstructions.RULE_ID.matches(splitRuleId)) {
            "Invalid split rule ID"
        }
        // Without a pilot payload, an empty byte array or a blank KSN such as "  " fails just as
        // null does.
        if (pilotClearCard == null) {
            require(
                encryptedCardData != null && encryptedCardData.isNotEmpty() &&
                    !cardKsn.isNullOrBlank(),
            ) { "Encrypted card data and KSN required" }
        } else {
            // A pilot clear-card request must not also carry DUKPT card data.
            require(encryptedCardData == null && cardKsn == null) {
                "Pilot and DUKPT data are mutually exclusive"
            }
        }
    }

    /**
     * Tenant, terminal, EMV data, ticket and pilot payload are also left out.
     */
    override fun toString(): String = "AuthorizationRequest(requestId=$requestId, amountMinor=$amountMinor, maskedPan=$maskedPan)"

    /**
     * A plain holder rather than a data class, so equals compares identity.
     */
    class Location(
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Int,
        val mock: Boolean,
        val ageSeconds: Int,
    )
}
