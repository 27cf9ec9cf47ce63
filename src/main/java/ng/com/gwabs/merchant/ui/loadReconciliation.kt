/*
 * Suspending pass-through of base URL and token to MerchantWalletClient.fetchReconciliation,
 * returning its result unchanged.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient

internal suspend fun loadReconciliation(baseUrl: String, token: String) = MerchantWalletClient.fetchReconciliation(baseUrl, token)
