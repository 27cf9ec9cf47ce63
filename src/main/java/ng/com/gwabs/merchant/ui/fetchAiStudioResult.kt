package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.AiStudioOverviewSnapshot
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient

/** Network-only; caller runs on Dispatchers.IO. */
internal suspend fun fetchAiStudioResult(baseUrl: String, token: String): CommerceApiResult<AiStudioOverviewSnapshot> =
    MerchantCommerceClient.fetchAiStudio(baseUrl, token)
