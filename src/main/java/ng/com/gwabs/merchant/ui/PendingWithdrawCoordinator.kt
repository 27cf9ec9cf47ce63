/*
 * Keeps one pending withdrawal (amount and idempotency key) per normalised email, mirrored in
 * currentKey and currentAmountMinor and persisted through PendingWithdrawStorage. beginWithdraw
 * records the intent, and onSignedIn reloads it after a lock. Payout responses, HTTP errors and
 * payout-history reconciliation decide whether clear() removes it. Persisting and clearing both go
 * through activeEmail, so onSignedIn, or beginWithdraw with an email, must run first for storage
 * to be touched.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantPayoutItem

/**
 * Coordinates the lifecycle of the in-progress withdrawal across screens so that
 * going back, leaving the Withdraw screen, or re-opening it reuses the same
 * Idempotency-Key for the same intent.
 *
 * RULES:
 * 1. One pending intent per user: amount plus idempotency key.
 * 2. Pending entries clear on a final payout status reported by the server, on a
 *    definitive client-side rejection (400, 403, 404, 422), or on [clear].
 *    Everything else (timeout, other 4xx, 5xx) keeps it.
 * 3. Lock / session expiry only drops the in-memory state; the persisted entry stays.
 */
internal class PendingWithdrawCoordinator(private val storage: PendingWithdrawStorage) {

    // Status codes that are definitively a client-side rejection: the requested
    // transfer will not succeed, so the pending intent is dropped.
    // Anything else — timeout, 5xx, and other 4xx such as 401 — keeps it.
    companion object {
        private val DEFINITIVE_REJECT_CODES = setOf(400, 403, 404, 422)
    }

    // The currently-active user's email (trimmed, lowercased), or null when unknown.
    // Without it, entries are not persisted.
    private var activeEmail: String? = null

    // In-memory mirror of the per-user pending entry; nulled out on
    // clear() and on onLockOrSessionExpired().
    var currentKey: String? = null
        private set
    var currentAmountMinor: Long? = null
        private set

    fun beginWithdraw(email: String?, amountMinor: Long, key: String) {
        val normalised = email?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
        if (normalised != null) {
            activeEmail = normalised
            storage.setPendingWithdraw(normalised, PendingWithdrawEntry(amountMinor = amountMinor, key = key))
        } else {
            activeEmail?.let { storage.setPendingWithdraw(it, PendingWithdrawEntry(amountMinor = amountMinor, key = key)) }
        }
        // The in-memory mirror is always updated, even when nothing was persisted.
        currentKey = key
        currentAmountMinor = amountMinor
    }

    /**
     * Clears the pending intent once the server reports a final payout status;
     * non-final statuses leave it in place.
     */
    fun onPayoutResponse(status: String) {
        if (WithdrawalFlowHelper.isFinalPayoutStatus(status)) {
            clear()
        }
    }

    fun onPayoutHttpError(code: Int, timedOut: Boolean) {
        // A timeout overrides the code: a timed-out 422 still keeps the intent.
        if (!timedOut && code in DEFINITIVE_REJECT_CODES) {
            clear()
        }
        // Other 4xx, 5xx and timeouts -> preserve pending intent for later recovery.
    }

    fun onLockOrSessionExpired() {
        // Wipe in-memory state only — persisted per-user entries are kept
        // for recovery after the next sign-in.
        activeEmail = null
        currentKey = null
        currentAmountMinor = null
    }

    fun onSignedIn(email: String) {
        // Replaces the in-memory state rather than merging it: a blank email or no stored entry
        // leaves both current fields null.
        val normalised = email.trim().lowercase().takeIf { it.isNotBlank() }
        activeEmail = normalised
        val entry = normalised?.let { storage.getPendingWithdraw(it) }
        currentKey = entry?.key
        currentAmountMinor = entry?.amountMinor
    }

    /**
     * Matches the pending intent against fetched payout history by idempotency key.
     * If the matching payout has a final status, the intent is cleared.
     */
    fun reconcileWithPayouts(payouts: List<MerchantPayoutItem>) {
        val key = currentKey ?: return
        // Returns without change when no key is pending or no payout carries that exact non-blank
        // key. A matching payout whose status is not final also keeps the intent.
        val match = payouts.find { it.idempotencyKey?.isNotBlank() == true && it.idempotencyKey == key } ?: return
        if (WithdrawalFlowHelper.isFinalPayoutStatus(match.status)) {
            clear()
        }
    }

    fun clear() {
        // With no activeEmail, for example after onLockOrSessionExpired, only memory is wiped and
        // the persisted entry survives until a clear after the next sign-in.
        activeEmail?.let { storage.clearPendingWithdraw(it) }
        currentKey = null
        currentAmountMinor = null
    }
}
