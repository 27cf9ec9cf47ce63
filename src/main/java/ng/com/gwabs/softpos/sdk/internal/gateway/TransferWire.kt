/*
 * Builds and reads the transfer wire format. supportsCreate decides which requests may become
 * transfers, createBytes and statusBytes build newline-joined byte strings, and parse turns a JSON
 * response into a TransferIntent. Every parsed field is checked against the patterns and ranges
 * defined here, and the first bad field throws JSONException.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import ng.com.gwabs.softpos.sdk.TransferIntent
import ng.com.gwabs.softpos.sdk.TransferState
import ng.com.gwabs.softpos.sdk.TxnRequest
import ng.com.gwabs.softpos.sdk.TxnType
import org.json.JSONException
import org.json.JSONObject

internal object TransferWire {
    /**
     * Matches the whole string in the 8-4-4-4-12 hex shape, so surrounding whitespace fails.
     */
    val requestIdPattern = Regex(
        "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-" +
            "[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}"
    )
    val intentIdPattern = Regex("[A-Za-z0-9_-]{1,64}")
    private val referencePattern = Regex("[A-Za-z0-9][A-Za-z0-9._/-]{0,95}")
    private val accountPattern = Regex("[0-9]{10}")
    private val bankCodePattern = Regex("[A-Za-z0-9]{2,16}")
    /**
     * Allows 1 to 120 characters, excluding control, format, line-separator and
     * paragraph-separator characters.
     */
    private val namePattern = Regex("[^\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}]{1,120}")
    private val currencyPattern = Regex("[0-9]{3}")

    /**
     * True only for a plain purchase with no PIN, sub-merchant, branch or split; an empty metadata
     * map counts as absent.
     */
    fun supportsCreate(request: TxnRequest, requestId: String): Boolean =
        requestIdPattern.matches(requestId) &&
            request.type == TxnType.PURCHASE &&
            currencyPattern.matches(request.currency) &&
            !request.requirePin &&
            request.subMerchantId == null &&
            request.branchId == null &&
            request.metadata.isNullOrEmpty() &&
            request.splitInstructions == null

    /**
     * The version and operation tags come first and the fields follow in fixed order, one per
     * line, encoded as UTF-8.
     */
    fun createBytes(
        requestId: String, tenant: String, merchant: String, terminal: String,
        amount: Long, currency: String, time: Long,
    ): ByteArray = listOf(
        "v1", "TRANSFER_CREATE", requestId, tenant, merchant, terminal,
        amount.toString(), currency, time.toString(),
    ).joinToString("\n").toByteArray()

    fun statusBytes(id: String, tenant: String, terminal: String, time: Long): ByteArray =
        listOf("v1", "TRANSFER_STATUS", id, tenant, terminal, time.toString())
            .joinToString("\n").toByteArray()

    /**
     * Only JSON numbers whose text parses as a Long in 1..maximum pass: 1500 does, but 1500.0, 0
     * and the string "1500" throw.
     */
    private fun JSONObject.longField(name: String, maximum: Long): Long =
        ((opt(name) as? Number)?.toString()?.toLongOrNull()?.takeIf { it in 1L..maximum })
            ?: throw JSONException("Invalid transfer field")

    private fun JSONObject.stringField(name: String, pattern: Regex): String =
        (opt(name) as? String)?.takeIf { it.isNotBlank() && pattern.matches(it) }
            ?: throw JSONException("Invalid transfer field")

    fun parse(o: JSONObject): TransferIntent {
        // Status is read first because it decides which of the other fields are required.
        val status = TransferState.entries.firstOrNull { it.name == o.opt("status") }
            ?: throw JSONException("Invalid transfer state")
        val expires = o.longField("expiresAtEpochSeconds", 253402300799L)
        // isNull is true for a missing key as well as for an explicit JSON null.
        val reference = if (o.isNull("settledReference")) null
        else o.stringField("settledReference", referencePattern)
        val paidAt = if (o.isNull("paidAtEpochSeconds")) null
        else o.longField("paidAtEpochSeconds", 253402300799L)
        // PAID needs both a paid time and a settled reference; every other state must have
        // neither.
        if ((status == TransferState.PAID && (paidAt == null || reference == null)) ||
            (status != TransferState.PAID && (paidAt != null || reference != null))) {
            throw JSONException("Inconsistent transfer settlement")
        }
        // Account details are required only while the status is pending and are dropped in other
        // states.
        val pending = status == TransferState.PENDING
        return TransferIntent(
            intentId = o.stringField("intentId", intentIdPattern),
            requestId = o.stringField("requestId", requestIdPattern),
            state = status,
            amountMinor = o.longField("amountMinor", 999_999_999_999L),
            currency = o.stringField("currency", currencyPattern),
            accountNumber = if (pending) o.stringField("accountNumber", accountPattern) else null,
            accountName = if (pending) o.stringField("accountName", namePattern) else null,
            bankName = if (pending) o.stringField("bankName", namePattern) else null,
            bankCode = if (pending) o.stringField("bankCode", bankCodePattern) else null,
            reference = o.stringField("reference", referencePattern),
            expiresAtEpochSeconds = expires,
            paidAtEpochSeconds = paidAt,
            settledReference = reference,
        )
    }
}
