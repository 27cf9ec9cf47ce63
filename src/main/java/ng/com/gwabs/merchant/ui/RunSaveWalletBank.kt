/*
 * Saves the settlement bank on Dispatchers.IO, then reports the outcome through walletBanner or
 * handleWalletError and reloads wallet data.
 */
package ng.com.gwabs.merchant.ui

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun SaleViewModel.runSaveWalletBank(
    gen: Long,
    cycle: String,
    baseUrl: String,
    token: String,
    bankCode: String,
    accountNumber: String,
    password: String,
) {
    // Results that arrive after the wallet session changed are dropped.
    try {
        when (val res = withContext(Dispatchers.IO) {
            requestSettlementBankSave(baseUrl, token, bankCode, accountNumber, cycle, password)
        }) {
            is WalletApiResult.Error -> if (gen == walletSessionGeneration) {

                handleWalletError(res)
            }
            is WalletApiResult.Ok -> if (gen == walletSessionGeneration) {
                // A positive holdUntilEpochSeconds adds a cooling-off note, which Instant prints
                // in ISO-8601 UTC form. Zero or a negative value adds nothing.
                val holdHint = if (res.data.holdUntilEpochSeconds > 0L) {
                    " Cooling-off until ${Instant.ofEpochSecond(res.data.holdUntilEpochSeconds)}."
                } else {
                    ""
                }
                walletBanner =
                    "Settlement bank saved (${res.data.accountName}, $cycle).$holdHint"
                // The verified bank is cleared once the save succeeds. refreshWalletInternal gets
                // the same gen, so its own results stay tied to this session.
                walletVerifiedBank = null
                refreshWalletInternal(baseUrl, token, gen)
            }
        }
    } finally {
        if (gen == walletSessionGeneration) {

            // As on the error path, the busy flag is released only for the current session.
            walletBusy = false
        }
    }
}
