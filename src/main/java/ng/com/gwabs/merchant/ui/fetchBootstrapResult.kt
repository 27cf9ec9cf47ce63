package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantBootstrapSnapshot
import ng.com.gwabs.merchant.tms.MerchantCommerceClient

/** Network-only; caller must run on Dispatchers.IO. */
internal suspend fun fetchBootstrapResult(
    baseUrl: String,
    token: String,
    fp: String?,
): CommerceApiResult<MerchantBootstrapSnapshot> =
    MerchantCommerceClient.fetchBootstrap(baseUrl, token, fp)
