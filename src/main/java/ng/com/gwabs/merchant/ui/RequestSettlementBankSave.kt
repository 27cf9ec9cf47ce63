/*
 * Passes a settlement bank save through to MerchantWalletClient in the same argument order and
 * returns the result untouched. runSaveWalletBank calls it on Dispatchers.IO.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun requestSettlementBankSave(
    baseUrl: String,
    token: String,
    bankCode: String,
    accountNumber: String,
    cycle: String,
    password: String,
): WalletApiResult<MerchantWalletClient.SavedSettlementBankResult> =
    MerchantWalletClient.saveSettlementBank(
        baseUrl, token, bankCode, accountNumber, cycle, password,
    )
