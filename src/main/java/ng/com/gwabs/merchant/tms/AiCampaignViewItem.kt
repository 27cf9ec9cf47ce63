/*
 * Holds one generated campaign's content and share links as an immutable value; the trailing media
 * and format fields have defaults, so a text-only item needs only the earlier parameters.
 */
package ng.com.gwabs.merchant.tms

/**
 * As a data class, two items are equal only when every field matches, including list contents, and
 * copy() can replace fields such as mediaStatus or mediaUrl while keeping the rest.
 */
data class AiCampaignViewItem(
    val campaignId: String,
    val partnerId: String,
    val assetType: String,
    val topic: String,
    val generationMode: String,
    val amountChargedMinor: Long,
    val debitedAccountId: String,
    val headline: String,
    val captionText: String,
    val hashtags: List<String>,
    val bannerSvgBase64: String?,
    val videoScriptScenes: List<String>,
    val shareLinkUrl: String,
    val whatsappShareUrl: String,
    val createdAtEpochSeconds: Long,
    val contentFormat: String = "TEXT_POST",
    val targetPlatform: String = "WHATSAPP_STATUS",
    val aspectRatio: String = "9:16",
    val mediaUrl: String? = null,
    val mediaMimeType: String? = null,
    val posterUrl: String? = null,
    val mediaStatus: String = "TEXT_ONLY",
    val productId: String? = null
)
