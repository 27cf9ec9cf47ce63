/*
 * Asks for a generated AI campaign item by handing base, token and the campaign inputs straight to
 * MerchantCommerceClient.generateAiCampaign and returning its CommerceApiResult unchanged.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.AiCampaignViewItem
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient

/**
 * Only token is renamed, to accessToken; every other argument keeps its own name.
 */
suspend fun generateAiCampaignItem(
    base: String,
    token: String?,
    type: String,
    prompt: String,
    shortLink: String,
    sourceAccountId: String?,
    platform: String,
    slot: String?,
): CommerceApiResult<AiCampaignViewItem> =
    MerchantCommerceClient.generateAiCampaign(
        base = base,
        accessToken = token,
        type = type,
        prompt = prompt,
        shortLink = shortLink,
        sourceAccountId = sourceAccountId,
        platform = platform,
        slot = slot,
    )
