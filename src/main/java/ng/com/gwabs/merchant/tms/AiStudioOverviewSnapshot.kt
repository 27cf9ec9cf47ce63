/*
 * Bundles prices, a Gemini flag, trend templates and campaigns into one immutable value.
 */
package ng.com.gwabs.merchant.tms

/**
 * Omitted per-format prices copy their base price, and enabledFormats defaults to three format
 * names.
 */
data class AiStudioOverviewSnapshot(
    val postPriceMinor: Long,
    val bannerPriceMinor: Long,
    val videoPriceMinor: Long,
    val proBundlePriceMinor: Long,
    val geminiConfigured: Boolean,
    val trends: List<AiTrendTemplateItem>,
    val campaigns: List<AiCampaignViewItem>,
    val textPostPriceMinor: Long = postPriceMinor,
    val imagePostPriceMinor: Long = bannerPriceMinor,
    val videoPostPriceMinor: Long = videoPriceMinor,
    val enabledFormats: Set<String> = setOf("TEXT_POST", "IMAGE", "SHORT_VIDEO")
)
