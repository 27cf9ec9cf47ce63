/*
 * Turns a WireRequest into the bytes the device signs for a card transaction, keeping every field
 * at a fixed line position.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

/**
 * The exact bytes the device signs. Fields in a fixed order, newline-separated,
 * UTF-8; absent optional card and PIN fields become an empty string.
 *
 *   v1\nrequestId\ntenantId\nmerchantId\nterminalId\ntype\namountMinor\n
 *   currency\nlocalDateTime\nposEntryMode\ncvm\nmaskedPan\nencryptedData\n
 *   cardKsn\naid\npinFormat\npinBlock\npinKsn\nemvData\nattestationTicket
 *   [\npilot-v1:pilotDigest][\nsplit-v1:splitRuleId]
 *
 * `cardKsn`, `pinKsn`, `aid` and `emvData` are emitted uppercase. The pilot
 * and split segments are appended only when present.
 */
internal object CanonicalRequest {
    const val VERSION = "v1"

    /**
     * Optional card and PIN fields are turned into empty strings so that later fields keep their
     * positions. As a result, listOfNotNull drops only the pilot and split lines, and their
     * prefixes show which one is present. For a pilotDigest of abc with no split rule, the bytes
     * end with attestationTicket, a newline, then pilot-v1:abc.
     */
    fun of(w: WireRequest): ByteArray =
        listOfNotNull(
            VERSION,
            w.requestId,
            w.tenantId,
            w.merchantId,
            w.terminalId,
            w.type,
            w.amountMinor.toString(),
            w.currency,
            w.localDateTime,
            w.posEntryMode,
            w.cvm,
            w.maskedPan,
            w.encryptedData ?: "",
            w.cardKsn?.uppercase().orEmpty(),
            w.aid.uppercase(),
            w.pinFormat ?: "",
            w.pinBlock ?: "",
            w.pinKsn?.uppercase().orEmpty(),
            w.emvData.uppercase(),
            w.attestationTicket,
            // Binds the pilot digest only.
            w.pilotDigest?.let { "pilot-v1:$it" },
            // Binds the chosen split rule; omitted when none is picked.
            w.splitRuleId?.let { "split-v1:$it" },
        ).joinToString("\n").toByteArray(Charsets.UTF_8)
}
