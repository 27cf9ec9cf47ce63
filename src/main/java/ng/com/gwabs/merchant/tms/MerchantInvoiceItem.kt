/*
 * Holds one invoice as an immutable value: customer contact details, Long amounts, status text and
 * share links, compared field by field.
 */
package ng.com.gwabs.merchant.tms

data class MerchantInvoiceItem(
    val invoiceCode: String,
    val customerName: String,
    val customerEmail: String,
    val customerPhone: String,
    val dueDateIso: String,
    val subtotalMinor: Long,
    val vatMinor: Long,
    val discountMinor: Long,
    val totalMinor: Long,
    val status: String,
    val sharePath: String,
    val whatsappShareUrl: String?,
    val createdAtEpochSeconds: Long
)
