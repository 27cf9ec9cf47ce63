package ng.com.gwabs.merchant.ui

/** A pending withdrawal intent: its amount and idempotency key. */
data class PendingWithdrawEntry(val amountMinor: Long, val key: String)
