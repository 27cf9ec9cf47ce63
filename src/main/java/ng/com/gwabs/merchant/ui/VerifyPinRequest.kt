/*
 * Delegates a transaction PIN check to MerchantWalletClient and returns its boolean wallet result
 * directly.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun verifyPinRequest(base: String, bearer: String, clean: String): WalletApiResult<Boolean> =
    MerchantWalletClient.verifyTransactionPin(base, bearer, clean)
