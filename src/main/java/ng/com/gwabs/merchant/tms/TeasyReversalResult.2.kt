/*
 * Requests a Teasy reversal for the terminal and rrn with the partner secret; exceptions become a
 * failed Result for callers to check.
 */
package ng.com.gwabs.merchant.tms

import ng.com.gwabs.merchant.data.TeasySecretStore
import ng.com.gwabs.merchant.tms.TeasyReversalResult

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
