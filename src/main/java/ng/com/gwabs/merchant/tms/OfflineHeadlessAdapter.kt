/*
 * Sets up a sandbox terminal and turns a sealed payload into a readable report, without any
 * network call. `prepDemoTerminal` sets the terminal profile, then injects a newly generated RSA
 * public key as the card key, then a fixed clear TPK. It reports the results from the engine's
 * replies. `summarizePayload` lists the payload's masked and encrypted fields and the ICC tag IDs,
 * and always returns an approval.
 */
package ng.com.gwabs.merchant.tms

import java.security.KeyPairGenerator
import ng.com.gwabs.softpos.sdk.CardKeyInjection
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.PinKeyInjection
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TerminalProfile

class OfflineHeadlessAdapter {
    fun prepDemoTerminal(
        terminalId: String = "SBX00001",
        merchantId: String = "GWABS-SDK-DEMO",
        alwaysRequirePin: Boolean = false
    ): TmsPrepResult {
        // A new 2048-bit pair is made on every call; only the encoded public half is passed on and
        // the private half is not kept.
        val rsaPublicKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public.encoded
        val clearTpk = HexUtil.decode("0123456789ABCDEFFEDCBA9876543210")

        SoftPosEngine.configureTerminal(
            TerminalProfile(
                terminalId = terminalId,
                merchantId = merchantId,
                merchantName = "GWABS Headless SDK Lab",
                alwaysRequirePin = alwaysRequirePin
            )
        )
        val cardKeyResult = SoftPosEngine.injectCardKey(
            CardKeyInjection.RsaPublicKey(
                keyId = "demo-rsa-2048",
                publicKeySpkiDer = rsaPublicKey,
                false
            )
        )

        val pinKeyResult = SoftPosEngine.injectPinKey(
            PinKeyInjection.ClearTpk(clearTpk)
        )

        return TmsPrepResult(
            profileType = TmsProfileType.OFFLINE_HEADLESS,
            terminalId = terminalId,
            merchantId = merchantId,
            cardKeyId = cardKeyResult.keyId,
            cardKeyScheme = cardKeyResult.scheme,
            pinKeyKcv = pinKeyResult.kcvHex,
            summary = "Offline sandbox keys ready (RSA-2048 + TPK KCV=${pinKeyResult.kcvHex})"
        )
    }

    fun summarizePayload(payload: EncryptedTransactionPayload): TmsTransactionResult {
        val summary = buildString {
            appendLine("Masked PAN: ${payload.maskedPan} (${payload.cardScheme})")
            appendLine("AID: ${payload.aid} | CVM: ${payload.cvmPerformed}")
            appendLine("TVR: ${payload.tvr.ifBlank { "-" }}")
            appendLine("DE 22: ${payload.posEntryMode} | DE 123: ${payload.posDataCode}")
            appendLine("Device Serial: ${payload.deviceSerial}")
            appendLine("Cipher: ${payload.encryptedCardData.scheme} (keyId=${payload.encryptedCardData.keyId})")
            appendLine("Ciphertext len: ${payload.encryptedCardData.ciphertextBase64.length} b64 chars")
            payload.encryptedPinBlock?.let {
                // Byte count is half the hex length; a missing KCV shows as `-`.
                appendLine("PIN Block: ${it.format} (${it.pinBlockHex.length / 2} bytes, KCV=${it.keyCheckValue ?: "-"})")
            }
            // Uses the telemetry parser, so sensitive and constructed tags are left out, and
            // unparseable ICC data shows as `-`.
            val tagIds = NonPciDeclineTelemetry.tagIds(payload.iccDataHex).joinToString(",").ifEmpty { "-" }
            append("DE 55: ${payload.iccDataHex.length / 2} bytes, tags=$tagIds")
        }

        // The outcome is fixed: success, code `00` and the same auth code every time, with RRN and
        // STAN copied from the payload.
        return TmsTransactionResult(
            approved = true,
            responseCode = "00",
            approvalCode = "SDKOK1",
            rrn = payload.rrn,
            stan = payload.stan,
            message = "Sealed offline payload ready for partner backend decryption",
            rawSummary = summary
        )
    }
}
