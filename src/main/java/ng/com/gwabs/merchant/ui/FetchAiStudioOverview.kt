/*
 * Fetches the AI Studio overview snapshot by passing base and token unchanged to
 * MerchantCommerceClient.fetchAiStudio.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.AiStudioOverviewSnapshot
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient

suspend fun fetchAiStudioOverview(
    base: String,
    token: String,
): CommerceApiResult<AiStudioOverviewSnapshot> = MerchantCommerceClient.fetchAiStudio(base, token)
