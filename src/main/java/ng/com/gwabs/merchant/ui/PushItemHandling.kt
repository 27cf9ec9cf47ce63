/*
 * Merges an incoming push into the stored list and recomputes the unread count. It then posts a
 * device notification and, with soundbox on, announces transfers or card approvals that carry a
 * positive amount.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.output.MerchantFeedback
import ng.com.gwabs.merchant.tms.GwabsPushClient
import ng.com.gwabs.merchant.tms.GwabsPushItem

/**
 * Stores push notifications (newest first, deduped, at most 60), posts device notifications,
 * and speaks local announcements when soundbox is enabled.
 */
internal fun SaleViewModel.handleIncomingPush(item: GwabsPushItem) {
    // The new item goes first and any older entry with the same id is removed, so a resent push
    // moves to the top; take(60) drops the oldest entries.
    val next = (listOf(item) + pushNotifications.filterNot { it.id == item.id }).take(60)
    pushNotifications = next
    pushUnreadCount = next.count { it.readAtEpochSeconds == null }
    GwabsPushClient.postLocalNotification(getApplication(), item.title, item.body)
    // A missing amount becomes 0, which skips any announcement.
    val amt = item.amountMinor ?: 0L
    if (preferences.soundbox && amt > 0L) {
        when {
            item.category.equals("TRANSFER_RECEIVED", ignoreCase = true) ->
                MerchantFeedback.incomingTransfer(getApplication(), amt, item.senderName)
            item.category.equals("PAYMENT_APPROVED", ignoreCase = true) -> {
                val text =
                    MerchantFeedback.buildCardApprovedAnnouncement(amt, "PURCHASE", item.scheme)
                MerchantFeedback.speak(getApplication(), text)
            }
        }
    }
}
