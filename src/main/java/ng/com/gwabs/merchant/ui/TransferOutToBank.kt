/*
 * Sends a bank payout through the wallet client on the IO dispatcher, passing every input through
 * unchanged. Every effect on view-model state is gated on gen still equal to
 * walletSessionGeneration. A reply that arrives after that generation has moved on therefore
 * changes nothing, including the busy flag.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.tms.MerchantPayoutItem
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

/**
 * Submits a payout from the wallet to a bank account. While the wallet session
 * is unchanged, a success sets the banner, refreshes the wallet and calls
 * [onSuccess]; an error goes to the wallet error handler. The busy flag is
 * cleared at the end either way.
 */
suspend fun SaleViewModel.transferOutToBank(
    gen: Long,
    baseUrl: String,
    token: String,
    onSuccess: ((MerchantPayoutItem) -> Unit)?,
    sourceAccountId: String?,
    bankCode: String,
    accountNumber: String,
    accountName: String?,
    amountMinor: Long,
    narration: String,
    idemp: String,
    transactionPin: String?,
    password: String?,
) {
    try {
        // There is no catch here. An exception from the client propagates to the caller after the
        // finally block has run.
        val res = withContext(Dispatchers.IO) {
            MerchantWalletClient.transferOutToBank(
                baseUrl = baseUrl, token = token,
                sourceAccountId = sourceAccountId, bankCode = bankCode,
                accountNumber = accountNumber, accountName = accountName,
                amountMinor = amountMinor, narration = narration, idempotencyKey = idemp,
                transactionPin = transactionPin, password = password,
            )
        }
        when (res) {
            is WalletApiResult.Error ->
                if (gen == walletSessionGeneration) handleWalletError(res)
            is WalletApiResult.Ok -> if (gen == walletSessionGeneration) {
                // The banner shows the net amount from the response, not the requested
                // amountMinor. It reads as "Transfer <status>: <formatted amount> to <accountName>
                // (<reference>)."
                walletBanner = "Transfer ${res.data.status}: " +
                    "${ReceiptFormatter.formatMinorUnits(res.data.netAmountMinor, "566")} to ${res.data.accountName} " +
                    "(${res.data.reference})."
                // The refresh runs before onSuccess and carries the same gen, so it is gated the
                // same way.
                refreshWalletInternal(baseUrl, token, gen)
                onSuccess?.invoke(res.data)
            }
        }
    } finally {
        // Only the session that started the request clears the flag, so a newer session's busy
        // state is left untouched.
        if (gen == walletSessionGeneration) walletBusy = false
    }
}
