/*
 * Immutable catalog entry for the store, with amounts in Long minor units.
 */
package ng.com.gwabs.merchant.tms

/**
 * Defaults give a stock-tracked PRODUCT sold per unit, with zero cost price, a low-stock threshold
 * of 5 and no image or event details.
 */
data class StoreProductItem(
    val productId: String,
    val title: String,
    val description: String,
    val category: String,
    val fulfillmentType: String,
    val amountMode: String,
    val priceMinor: Long,
    val costPriceMinor: Long = 0L,
    val lowStockThreshold: Int = 5,
    val minAmountMinor: Long,
    val stockCount: Int?,
    val digitalDeliveryNote: String?,
    val active: Boolean,
    val itemType: String = "PRODUCT",
    val sku: String = "",
    val unitLabel: String = "unit",
    val trackStock: Boolean = true,
    val imageUrl: String? = null,
    val eventDateIso: String? = null,
    val eventLocation: String? = null,
)
