/*
 * Holds one transaction's telemetry as an immutable data class whose hand-written toString passes
 * card- and reference-bearing fields through PanMasking helpers and length caps, so printed
 * reports show reduced values rather than the stored ones. The companion sanitizers are shared:
 * toString calls them, and JvmStatic exposes them to Java callers as well.
 */
package ng.com.gwabs.softpos.sdk

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

data class TransactionTelemetryReport @JvmOverloads constructor(
    val reference: String,
    val amountMinor: Long,
    val status: ReportedTransactionStatus,
    val cardScheme: String = "CARD",
    val operatorId: String = "default-op",
    val operatorName: String = "Operator",
    val terminalId: String? = null,
    val merchantId: String? = null,
    val merchantName: String? = null,
    val rrn: String? = null,
    val stan: String? = null,
    val accountType: String = "DEFAULT",
    val maskedPan: String? = null,
    val responseCode: String? = null,
    val responseMessage: String? = null,
    val latencyMs: Long? = null,
    val cotConfirmed: Boolean? = null,
    val currency: String = "566",
    val timestampEpochSeconds: Long? = null,
) {
    companion object {
        /**
         * These caps apply only when rendering in toString; the stored rrn and stan are never
         * shortened.
         */
        const val MAX_RRN_LENGTH = 12
        const val MAX_STAN_LENGTH = 6

        @JvmStatic
        fun sanitizeNonPci(raw: String?): String? {
            // Null, empty or whitespace-only input such as "   " yields null; anything else is
            // trimmed before redaction, so "  abc " reaches redactPanRuns as "abc".
            val clean = raw?.trim().orEmpty().ifBlank { null } ?: return null
            return PanMasking.redactPanRuns(clean)
        }

        @JvmStatic
        fun sanitizeMaskedPan(raw: String?): String? {
            // Same blank-to-null handling as sanitizeNonPci, so a blank masked PAN renders as
            // null.
            val clean = raw?.trim().orEmpty().ifBlank { null } ?: return null
            // The cut to 32 characters happens after masking, so it bounds whatever length
            // maskPanField returns.
            return PanMasking.maskPanField(clean).take(32)
        }
    }

    // Redacts card and reference data so the report is safe to log.
    override fun toString(): String =
        "TransactionTelemetryReport(" +
            "reference=${PanMasking.redactReference(reference)}, " +
            "amountMinor=$amountMinor, " +
            "status=$status, " +
            "cardScheme=$cardScheme, " +
            "operatorId=$operatorId, " +
            "operatorName=${PanMasking.redactPanRuns(operatorName)}, " +
            "terminalId=$terminalId, " +
            "merchantId=$merchantId, " +
            "merchantName=${merchantName?.let(PanMasking::redactPanRuns)}, " +
            "rrn=${rrn?.take(MAX_RRN_LENGTH)}, " +
            "stan=${stan?.take(MAX_STAN_LENGTH)}, " +
            "accountType=$accountType, " +
            "maskedPan=${sanitizeMaskedPan(maskedPan)}, " +
            "responseCode=$responseCode, " +
            "responseMessage=${sanitizeNonPci(responseMessage)}, " +
            "latencyMs=$latencyMs, " +
            "cotConfirmed=$cotConfirmed, " +
            "currency=$currency, " +
            "timestampEpochSeconds=$timestampEpochSeconds)"
}
