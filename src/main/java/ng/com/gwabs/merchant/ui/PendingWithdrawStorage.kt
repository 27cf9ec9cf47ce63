/*
 * Declares per-email get, set and clear of one pending withdrawal entry, with null meaning none
 * stored.
 */
package ng.com.gwabs.merchant.ui

/** Per-merchant-email pending-withdrawal storage. */
internal interface PendingWithdrawStorage {
    fun getPendingWithdraw(email: String): PendingWithdrawEntry?
    fun setPendingWithdraw(email: String, entry: PendingWithdrawEntry)
    fun clearPendingWithdraw(email: String)
}
