/*
 * Holds one payment link's settings and running totals as an immutable value with generated
 * equality and copy().
 */
package ng.com.gwabs.merchant.tms

/**
 * Omitted arguments take defaults: no selected products, feeBearer INHERIT, itemType PRODUCT, and
 * null image and event fields.
 */
data class PaymentLinkItem(
    val linkCode: String,
    val slug: String,
    val title: String,
    val description: String,
    val category: String,
    val fulfillmentType: String,
    val amountMode: String,
    val amountMinor: Long,
    val minAmountMinor: Long,
    val multiBuyer: Boolean,
    val selectedProductIds: List<String> = emptyList(),
    val sharePath: String,
    val whatsappShareUrl: String?,
    val checkoutCount: Int,
    val totalCollectedMinor: Long,
    val feeBearer: String = "INHERIT",
    val itemType: String = "PRODUCT",
    val imageUrl: String? = null,
    val eventDateIso: String? = null,
    val eventLocation: String? = null,
)
