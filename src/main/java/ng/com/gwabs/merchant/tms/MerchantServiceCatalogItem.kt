/*
 * Immutable catalog entry for one service, pairing its descriptive text with global, merchant and
 * device selection flags and its pricing model, fees and monthly charge in minor units.
 */
package ng.com.gwabs.merchant.tms

data class MerchantServiceCatalogItem(
    val serviceCode: String,
    val displayName: String,
    val category: String,
    val description: String,
    val globalEnabled: Boolean,
    val allowMerchantSelection: Boolean,
    val deviceSelectable: Boolean,
    val selectedByMerchant: Boolean,
    val pricingModel: String,
    val feeBps: Int,
    val feeFlatMinor: Long,
    val feeCapMinor: Long,
    val monthlyFeeMinor: Long,
    val defaultFeeBearer: String,
)
