package ng.com.gwabs.softpos.sdk

/**
 * Transaction payload carrying the encrypted card data and the optional
 * encrypted PIN block next to the plain transaction fields.
 */
data class EncryptedTransactionPayload(
    val reference: String,
    val rrn: String,
    val stan: String,
    val terminalId: String,
    val merchantId: String,
    val deviceSerial: String,
    val amountMinor: Long,
    val currencyCode: String,
    val transactionType: String,
    val accountType: String,
    val localDateTimeIso: String,
    val entryMode: String,
    val posEntryMode: String,
    val posDataCode: String,
    val cvmPerformed: String,
    val maskedPan: String,
    val cardScheme: String,
    val aid: String,
    val applicationLabel: String?,
    val panSequenceNumber: String,
    val tvr: String,
    val iccDataHex: String,
    val encryptedCardData: EncryptedPayloadEnvelope,
    val encryptedPinBlock: EncryptedPinData?,
    val attestationTicket: String? = null,
    val cardFingerprint: String? = null,
) {
    /** Redacted: prints only the ICC data length and the presence of the ticket and fingerprint. */
    override fun toString(): String =
        "EncryptedTransactionPayload(reference=$reference, rrn=$rrn, stan=$stan, " +
            "terminalId=$terminalId, amountMinor=$amountMinor, currencyCode=$currencyCode, " +
            "transactionType=$transactionType, cvmPerformed=$cvmPerformed, " +
            "maskedPan=$maskedPan, cardScheme=$cardScheme, aid=$aid, " +
            "iccData=${iccDataHex.length / 2} bytes, encryptedCardData=$encryptedCardData, " +
            "encryptedPinBlock=$encryptedPinBlock, " +
            "attestationTicket=${presence(attestationTicket)}, " +
            "cardFingerprint=${presence(cardFingerprint)})"
}
