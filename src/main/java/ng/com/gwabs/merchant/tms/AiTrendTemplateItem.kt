/*
 * Holds one trend template's text fields, all plain non-null strings.
 */
package ng.com.gwabs.merchant.tms

data class AiTrendTemplateItem(
    val trendId: String,
    val title: String,
    val dayWindow: String,
    val suggestedHeadline: String,
    val recommendedAssetType: String,
    val conversionTip: String
)
