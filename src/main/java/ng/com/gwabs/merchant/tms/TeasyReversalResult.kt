package ng.com.gwabs.merchant.tms

import ng.com.gwabs.merchant.data.TeasySecretStore
import ng.com.gwabs.merchant.ui.SaleViewModel

/**
 * Outcome of a customer reversal status poll. [reversed] tells whether the
 * reversal has taken place; [status] is the reported status text.
 */
data class TeasyReversalResult(
    val reversed: Boolean,
    val status: String,
    /** Response code, null when none was reported. */
    val responseCode: String?,
    val description: String,
    /** The rrn the poll was issued for. */
    val rrn: String,
    val terminalId: String?,
    /** Ledger step, when reported. */
    val leg: String?,
)

/**
 * Requests a Teasy reversal for the terminal and rrn with the partner secret; exceptions become a
 * failed Result for callers to check.
 */
suspend fun SaleViewModel.teasyReversalResult(
    baseUrl: String,
    apiKey: String,
    secrets: TeasySecretStore.TeasySecrets,
    terminalId: String,
    rrn: String,
): Result<TeasyReversalResult> =
    runCatching {
        tmsLab.teasyAdapter.reverseTransaction(baseUrl, apiKey, secrets.partnerSecretUtf8, terminalId, rrn)
    }
