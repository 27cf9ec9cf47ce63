/*
 * Turns a card data record's gateway ICC tags and the kernel's CVM outcome into a
 * PreparedEmvMetadata for the host call. build reads the AID, TVR and label from the ICC list,
 * copies each non-sensitive tag into Field 55, adds 9F06 when it is missing, hex-encodes the
 * result and then wipes the raw buffers. The scheme and POS data code come from inferScheme and
 * posDataCodeFor.
 */
package ng.com.gwabs.softpos.sdk.internal.headless

import java.util.Locale

import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.api.KernelOutcome
import ng.com.gwabs.softpos.kernel.tlv.Tags
import ng.com.gwabs.softpos.kernel.tlv.Tlv
import ng.com.gwabs.softpos.kernel.tlv.TlvEncoder
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch
import ng.com.gwabs.softpos.kernel.util.Bytes
import ng.com.gwabs.softpos.kernel.util.Hex

/**
 * Builder for the Field-55 ICC data and related EMV metadata.
 *
 *   - Field 55 carries ICC data, **never** sensitive cardholder tags such as
 *     5A (PAN), 57 (Track-2), 5F24, etc. Finding one is treated as an error.
 *   - POS entry mode is always 071 for contactless.
 *   - `POSDataCode` is built from the CVM that actually happened.
 */
internal object IccDataBuilder {

    /** Tags that must never appear in Field 55. */
    private val FORBIDDEN_SENSITIVE_TAGS: Set<Int> = setOf(
        0x56,  // Track 1
        0x57,  // Track 2 equivalent data
        0x5A,  // PAN
        0x5F20, // Cardholder Name
        0x5F24, // Application Expiration Date
        0x9F1F, // Track 1 Discretionary Data
        0x9F20, // Track 2 Discretionary Data
        0x9F6B, // Track 2 Equivalent Data
        0x9F0B  // Cardholder Name extended
    )

    /**
     * Every build returns this entry mode, whatever the record holds.
     */
    const val CONTACTLESS_POS_ENTRY_MODE = "071"

    fun build(
        record: CardDataRecord,
        cvm: KernelOutcome.Cvm,
    ): PreparedEmvMetadata {
        val baseIcc: List<Tlv> = record.gatewayIccData()

        // Resolve the AID from the DF name (84), falling back to 4F.
        val aidFromIcc = TlvSearch.first(baseIcc, 0x84).orElse(null)
        // 84 wins over 4F; with neither present the AID is empty, so aid is "", the scheme is
        // UNKNOWN and no 9F06 is added.
        val aidBytes = aidFromIcc?.value()
            ?: TlvSearch.first(baseIcc, 0x4F).orElse(null)?.value()
            ?: ByteArray(0)
        // The hex AID is taken here, before the later wipe clears aidBytes.
        val aidHex = Hex.encode(aidBytes)

        // Build the Field-55 ICC bytes, rejecting anything sensitive.
        val field55Tlvs = ArrayList<Tlv>(baseIcc.size + 1)
        var sawAidTerminal = false
        // One sensitive tag aborts the whole build with IllegalStateException, so no partial
        // metadata is ever returned.
        baseIcc.forEach { tlv ->
            if (tlv.tag() in FORBIDDEN_SENSITIVE_TAGS || Tags.isSensitive(tlv.tag())) {
                // Defence-in-depth: refuse to put a sensitive element on the
                // wire. If kernels mark something sensitive, we never leak it.
                throw IllegalStateException(
                    "Sensitive cardholder tag leaked into Field 55: ${Tags.toHex(tlv.tag())}"
                )
            }
            if (tlv.tag() == 0x9F06) sawAidTerminal = true
            field55Tlvs += tlv
        }
        if (!sawAidTerminal && aidBytes.isNotEmpty()) {
            // Add the AID as 9F06 when the ICC set lacks it.
            field55Tlvs += Tlv.primitive(0x9F06, aidBytes)
        }
        val iccBytes = TlvEncoder.encodeAll(field55Tlvs)
        // The finally wipes even if encoding throws, and it runs only after encodeAll has read
        // every TLV and aidHex was taken, so it cannot move earlier.
        val iccHex: String = try {
            Hex.encode(iccBytes)
        } finally {
            // Wipe the encoded ICC bytes and the AID buffer.
            Bytes.wipe(iccBytes)
            Bytes.wipe(aidBytes)
        }

        // TVR (95).
        val tvr = TlvSearch.first(baseIcc, 0x95)
            .map { t ->
                val v = t.value()
                // A missing 95 yields an empty string rather than null.
                try { Hex.encode(v) } finally { Bytes.wipe(v) }
            }
            .orElse("")

        val appLabel = TlvSearch.first(baseIcc, 0x50).map { t ->
            // Wipe the raw label bytes whether or not decoding succeeds.
            val v = t.value()
            // A label that is blank after trimming becomes null.
            try { String(v, Charsets.US_ASCII).trim().ifEmpty { null } }
            finally { Bytes.wipe(v) }
        }.orElse(null)

        return PreparedEmvMetadata(
            aid = aidHex,
            cardScheme = inferScheme(aidHex),
            applicationLabel = appLabel,
            tvr = tvr,
            iccDataHex = iccHex,
            posEntryMode = CONTACTLESS_POS_ENTRY_MODE,
            posDataCode = posDataCodeFor(cvm),
        )
    }

    /**
     * Prefixes are matched after upper-casing, so hex case does not matter; e.g. "a0000000041010"
     * starts with A000000004 and maps to MASTERCARD, and an empty AID gives UNKNOWN.
     */
    fun inferScheme(aidHex: String): String {
        val u = aidHex.uppercase(Locale.ROOT)
        return when {
            u.startsWith("A000000003") || u.startsWith("A000000098") -> "VISA"
            u.startsWith("A000000004") -> "MASTERCARD"
            u.startsWith("A000000371") -> "VERVE"
            u.startsWith("A000000891") -> "AFRIGO"
            else -> "UNKNOWN"
        }
    }

    /**
     * Builds the POS data code; the CVM digit is 1 for online PIN,
     * 5 for consumer-device CVM and 0 otherwise.
     */
    fun posDataCodeFor(cvm: KernelOutcome.Cvm): String {
        val cvmChar = when (cvm) {
            KernelOutcome.Cvm.ONLINE_PIN -> '1'
            KernelOutcome.Cvm.CONSUMER_DEVICE_CVM -> '5'
            else -> '0'
        }
        // Only the eighth character varies; e.g. ONLINE_PIN gives "510101711344101".
        return "5101017${cvmChar}1344101"
    }
}
