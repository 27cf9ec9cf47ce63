/*
 * Forwards base URL, token and fp unchanged to MerchantWalletClient.fetchWalletHierarchy and
 * returns its result.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient

internal suspend fun loadWalletHierarchy(baseUrl: String, token: String, fp: String?) = MerchantWalletClient.fetchWalletHierarchy(baseUrl, token, fp)
