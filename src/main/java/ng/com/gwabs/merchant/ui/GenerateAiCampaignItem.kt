/*
 * Asks for a generated AI campaign item by handing base, token and the campaign inputs straight to
 * MerchantCommerceClient.generateAiCampaign and returning its CommerceApiResult unchanged.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.AiCampaignViewItem
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient

/**
 * The arguments map onto the client's names (base -> baseUrl, type -> assetType, prompt -> topic,
 * shortLink -> linkCode, platform -> targetPlatform, slot -> productId); a null token is sent as
 * an empty bearer, which the server refuses.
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
        baseUrl = base,
        token = token.orEmpty(),
        assetType = type,
        topic = prompt,
        linkCode = shortLink,
        sourceAccountId = sourceAccountId,
        targetPlatform = platform,
        productId = slot,
    )
