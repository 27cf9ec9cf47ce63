/*
 * Queries the terminal service for one transaction's status by terminal id and RRN. runCatching
 * turns any thrown error into a failed Result instead of propagating it.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.TeasySecretStore

internal suspend fun SaleViewModel.TeasyTransactionStatusResult(
    baseUrlSnapshot: String,
    apiKeySnapshot: String,
    secrets: TeasySecretStore.TeasySecrets,
    tid: String,
    rrn: String,
) = runCatching {
    tmsLab.teasyAdapter.queryTransactionStatus(
        baseUrl = baseUrlSnapshot,
        apiKey = apiKeySnapshot,
        partnerSecretUtf8 = secrets.partnerSecretUtf8,
        terminalId = tid,
        rrn = rrn,
    )
}
