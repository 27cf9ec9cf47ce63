/*
 * Suspending pass-through to MerchantWalletClient.fetchDisputes, so its result type is whatever
 * that call returns.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient

internal suspend fun loadDisputes(baseUrl: String, token: String) =
    MerchantWalletClient.fetchDisputes(baseUrl, token)
