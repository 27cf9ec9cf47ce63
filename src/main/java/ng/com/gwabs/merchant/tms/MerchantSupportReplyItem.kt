/*
 * One support-ticket reply: author, message and epoch-seconds creation time.
 */
package ng.com.gwabs.merchant.tms

data class MerchantSupportReplyItem(
    val authorRole: String,
    val authorName: String,
    val message: String,
    val createdAtEpochSeconds: Long,
)
