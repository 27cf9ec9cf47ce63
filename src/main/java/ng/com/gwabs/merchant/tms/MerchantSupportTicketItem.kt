/*
 * Support ticket value holding classification fields, status, its replies and epoch-seconds update
 * time.
 */
package ng.com.gwabs.merchant.tms

data class MerchantSupportTicketItem(
    val ticketId: String,
    val subject: String,
    val category: String,
    val priority: String,
    val status: String,
    val replies: List<MerchantSupportReplyItem>,
    val updatedAtEpochSeconds: Long,
)
