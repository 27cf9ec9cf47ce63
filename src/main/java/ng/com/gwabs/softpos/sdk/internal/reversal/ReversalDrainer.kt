/*
 * Reconciles queued reversals against the gateway. Each pass reads entries from a ReversalStore,
 * asks the GatewayClient for a status and possibly a reverse, and writes back either a resolution
 * or a rescheduled retry. Delivery to the host runs afterwards from the stored resolutions, so the
 * store is the only state that processing and delivery share. Every public method synchronizes on
 * the instance, so a worker pass and a manual retry never interleave on one drainer.
 */
package ng.com.gwabs.softpos.sdk.internal.reversal

import ng.com.gwabs.softpos.sdk.PaymentOperationState
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayClient
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayException
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayStatus
import ng.com.gwabs.softpos.sdk.internal.gateway.isNotSentStatusReason

/**
 * The reversal-reconciliation state machine, run by [ReversalWorker].
 *
 * **Outcome decision:** we ask the gateway `status` endpoint first:
 *   - no record, `REFUSED`, or `ERROR` with a not-sent reason → `NOT_SENT` (done).
 *   - `REVERSED` / `DECLINED` → that outcome (done).
 *   - `APPROVED`, or `PENDING_REVERSAL` on a manual retry → call `reverse`.
 *   - anything else (gateway error, unknown or still-pending status) → retry
 *     with exponential backoff, never dropping the entry.
 * The `reverse` response is interpreted as:
 *   - `REVERSED` / `DECLINED` → that outcome (done).
 *   - `APPROVED` once the approved-attempt bound is reached → `APPROVED_NOT_REVERSED`.
 *   - anything else → retry with backoff.
 *
 * **Bounded approved attempts:** a gateway can keep answering `APPROVED` to a
 * reverse call it considers too late. At most [MAX_APPROVED_ATTEMPTS] such reverse
 * calls are made for one entry; after that we stop and surface
 * `APPROVED_NOT_REVERSED`.
 *
 * **Resolution persists before delivery:** the terminal outcome is
 * written to the store FIRST; delivery to the host is a separate step
 * ([deliver] returns true to remove the entry). Re-running the machine on a
 * resolved entry is a no-op aside from (re)delivery.
 */
class ReversalDrainer(
    private val store: ReversalStore,
    private val gateway: GatewayClient,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /**
     * The terminal that is currently active, or null when none is. Every entry
     * carries its own originating [PendingReversal.terminalId]: an entry bound
     * to a different active terminal is never gateway-reversed and resolves to
     * `APPROVED_NOT_REVERSED`; while no terminal is active, bound entries are
     * retried later.
     */
    private val activeTerminalId: () -> String? = { null },
    /**
     * Delivers a terminal outcome to the host.
     * Returns true when the host took the event so the entry can
     * be removed; false to keep it pending.
     */
    private val deliver: (PendingReversal, ReversalOutcome) -> Boolean,
) {
    /**
     * Cleared by [deactivate]; draining, retrying and delivery then stop.
     */
    private var active: Boolean = true

    // No shown code sets active back to true, so a deactivated drainer stays inert: drainOnce
    // returns true and retryNow returns UNAVAILABLE.
    @Synchronized
    fun deactivate() {
        active = false
    }

    /**
     * One reconciliation pass. Returns true if any entry still requires future
     * work, or if this drainer has been deactivated.
     */
    @Synchronized
    fun drainOnce(): Boolean {
        // Returning true while inactive makes ReversalWorker treat the drainer as still having
        // work, so it schedules a follow-up run instead of stopping.
        if (!active) return true
        // One timestamp covers the whole pass, so every entry is judged due against the same
        // instant and its backoff is computed from it.
        val now = clock()
        // Resolve due entries, persisting the outcome.
        for (entry in store.all()) {
            if (entry.resolved) continue
            // Entries still inside their backoff window are skipped; an entry whose
            // nextAttemptAtMs equals now is processed.
            if (entry.nextAttemptAtMs > now) continue
            process(entry, now)
        }
        // Deliver any resolutions the host has not yet confirmed.
        deliverResolved()
        // The store is read again after processing and delivery, so entries resolved or removed in
        // this pass no longer count as pending.
        return store.all().any { !it.resolved }
    }

    /**
     * Immediate retry of one entry, made only for an entry bound to the
     * terminal that is currently active; a resolved outcome is then delivered.
     * Returns the visible state for that request.
     */
    @Synchronized
    fun retryNow(requestId: String): PaymentOperationState {
        if (!active) return PaymentOperationState.UNAVAILABLE
        val entry =
            store.get(requestId) ?: return PaymentOperationState.NOT_FOUND
        // An entry is retried only when it is bound to a terminal and that terminal is the active
        // one; unbound entries, entries of another terminal and calls with no active terminal all
        // fall through to UNAVAILABLE.
        if (entry.terminalId != null && entry.terminalId == activeTerminalId()) {
            // An entry that is already resolved skips the gateway and goes straight to delivery;
            // manual = true lets a PENDING_REVERSAL status lead to another reverse call.
            if (!entry.resolved) process(entry, clock(), manual = true)
            // The entry is read again because process writes a new record; if the record is
            // missing here, the result is UNAVAILABLE.
            val updated = store.get(requestId)
                ?: return PaymentOperationState.UNAVAILABLE
            val resolution = updated.resolution
                ?: return PaymentOperationState.PENDING_REVERSAL
            // A stored name that matches no enum constant reports UNAVAILABLE here, whereas
            // deliverResolved maps it to APPROVED_NOT_REVERSED.
            val outcome = ReversalOutcome.entries.firstOrNull {
                it.name == resolution
            } ?: return PaymentOperationState.UNAVAILABLE
            // The outcome is returned even when the host refuses delivery; the entry then stays
            // stored and deliverResolved offers it again.
            if (deliver(updated, outcome)) store.remove(requestId)
            return when (outcome) {
                ReversalOutcome.REVERSED -> PaymentOperationState.REVERSED
                ReversalOutcome.DECLINED -> PaymentOperationState.DECLINED
                ReversalOutcome.NOT_SENT -> PaymentOperationState.NOT_SENT
                ReversalOutcome.APPROVED_NOT_REVERSED -> PaymentOperationState.APPROVED_NOT_REVERSED
            }
        }
        return PaymentOperationState.UNAVAILABLE
    }

    /**
     * Re-deliver every already-resolved entry, removing those the host accepted.
     * It does not check the entry's terminal binding. An unknown stored
     * resolution is delivered as `APPROVED_NOT_REVERSED`.
     */
    @Synchronized
    fun deliverResolved() {
        if (!active) return
        for (entry in store.all()) {
            // Entries without a resolution are skipped whatever their backoff schedule.
            val resolution = entry.resolution ?: continue
            // Persisted before delivery so delivery is safe to retry across process death.
            val outcome = ReversalOutcome.entries.firstOrNull {
                it.name == resolution
            } ?: ReversalOutcome.APPROVED_NOT_REVERSED
            // Removal depends only on the host's answer, so an entry refused by the host is
            // offered again on every later pass.
            if (deliver(entry, outcome)) store.remove(entry.requestId)
        }
    }

    /** Soonest time a pending entry is due, or null if none. Used to re-schedule the Worker. */
    @Synchronized
    fun nextDueAtMs(): Long? = store.all().filter { !it.resolved }
        .minOfOrNull { it.nextAttemptAtMs }

    private fun process(
        entry: PendingReversal,
        now: Long,
        manual: Boolean = false,
    ) {
        // retryLater stores this count and feeds it to backoffMs; it grows on every retried pass,
        // including those that never contact the gateway.
        val attempts = entry.attempts + 1
        if (entry.terminalId != null) {
            // No active terminal yet: keep the entry pending and try again
            // later, without contacting the gateway.
            val current = activeTerminalId()
            if (current == null) {
                retryLater(
                    entry,
                    attempts,
                    now,
                    entry.lastStatus,
                    entry.approvedAttempts,
                )
                return
            }
            // An entry tied to a different terminal is resolved without any gateway call.
            if (current != entry.terminalId) {
                resolve(entry, ReversalOutcome.APPROVED_NOT_REVERSED)
                return
            }
        }
        val statusResult = try {
            // Only a GatewayException becomes a retry; any other exception propagates out of
            // process and drainOnce.
            if (entry.terminalId != null) gateway.status(entry.requestId, entry.terminalId) else gateway.status(entry.requestId)
        } catch (_: GatewayException) {
            retryLater(
                entry,
                attempts,
                now,
                entry.lastStatus,
                entry.approvedAttempts,
            )
            return
        }
        // A null status result counts as no record, which means the charge was never sent.
        if (statusResult == null) {
            resolve(entry, ReversalOutcome.NOT_SENT)
            return
        }
        when (statusResult.status) {
            "REVERSED" -> {
                resolve(entry, ReversalOutcome.REVERSED)
                return
            }
            "DECLINED" -> {
                resolve(entry, ReversalOutcome.DECLINED)
                return
            }
            "APPROVED" -> {
                // Reversible; attempt the void below.
            }
            "REFUSED" -> {
                resolve(entry, ReversalOutcome.NOT_SENT)
                return
            }
            "ERROR" -> {
                // An ERROR whose reason isNotSentStatusReason accepts is final; any other ERROR is
                // stored as lastStatus and retried.
                if (isNotSentStatusReason(statusResult.reason)) {
                    resolve(entry, ReversalOutcome.NOT_SENT)
                    return
                }
                retryLater(
                    entry,
                    attempts,
                    now,
                    statusResult.status,
                    entry.approvedAttempts,
                )
                return
            }
            "PENDING_REVERSAL" -> {
                // Only a manual retry calls reverse again while a reversal
                // is already pending; background passes wait.
                if (!manual) {
                    retryLater(
                        entry,
                        attempts,
                        now,
                        statusResult.status,
                        entry.approvedAttempts,
                    )
                    return
                }
            }
            else -> {
                // Unlisted statuses are kept as lastStatus and retried, never resolved.
                retryLater(
                    entry,
                    attempts,
                    now,
                    statusResult.status,
                    entry.approvedAttempts,
                )
                return
            }
        }
        val reversed = try {
            if (entry.terminalId != null) gateway.reverse(entry.requestId, entry.terminalId) else gateway.reverse(entry.requestId)
        } catch (_: GatewayException) {
            retryLater(
                entry,
                attempts,
                now,
                statusResult.status,
                entry.approvedAttempts,
            )
            return
        }
        // Only a reverse made after an APPROVED status counts toward the bound, and the count is
        // taken only after reverse returns, so a call that throws is not counted. Example:
        // approvedAttempts 3 plus this pass gives 4, so an APPROVED answer resolves to
        // APPROVED_NOT_REVERSED.
        val nextApprovedAttempts =
            if (statusResult.status == "APPROVED") entry.approvedAttempts + 1 else entry.approvedAttempts
        when {
            reversed?.status == "REVERSED" -> resolve(entry, ReversalOutcome.REVERSED)

            reversed?.status == "DECLINED" -> resolve(entry, ReversalOutcome.DECLINED)

            reversed?.status == "APPROVED" && nextApprovedAttempts >= MAX_APPROVED_ATTEMPTS -> {
                resolve(entry, ReversalOutcome.APPROVED_NOT_REVERSED)
            }

            else -> {
                // A null reverse result, an unknown status or an APPROVED answer still under the
                // bound leads to a retry; lastStatus falls back to the status answer when reverse
                // returned null.
                retryLater(
                    entry,
                    attempts,
                    now,
                    reversed?.status ?: statusResult.status,
                    nextApprovedAttempts,
                )
            }
        }
    }

    private fun resolve(
        entry: PendingReversal,
        outcome: ReversalOutcome,
    ) {
        // Re-read the latest stored record before persisting: an entry that is
        // already resolved is left untouched.
        val current = store.get(entry.requestId)
        // If the stored record was resolved in the meantime, the first resolution wins and this
        // one is dropped.
        if (current?.resolved == true) return
        // Persist the terminal outcome BEFORE any delivery, so a process
        // death between resolve and delivery cannot lose it (and the next pass
        // only re-delivers).
        store.put(entry.copy(resolution = outcome.name))
    }

    private fun retryLater(
        entry: PendingReversal,
        attempts: Int,
        now: Long,
        lastStatus: String?,
        approvedAttempts: Int,
    ) {
        // Persist only onto the CURRENT stored record: a concurrent resolve()
        // must not be overwritten with this pass's stale gateway outcome.
        val current = store.get(entry.requestId) ?: return
        if (current.resolved) return
        // The attempt count, schedule and counters are copied onto the stored record, and its
        // other fields keep their stored values.
        store.put(
            current.copy(
                attempts = attempts,
                nextAttemptAtMs = now + backoffMs(attempts),
                lastStatus = lastStatus,
                approvedAttempts = approvedAttempts,
            ),
        )
    }

    companion object {
        /** Maximum approved-state reverse calls one entry gets before surfacing. */
        const val MAX_APPROVED_ATTEMPTS = 4

        /**
         * Attempt n waits BASE_MS shl (n - 1), with the shift clamped to 0..12. Example: attempts
         * 1 gives 5,000 ms, attempts 4 gives 40,000 ms, and attempts 11 gives 5,120,000 ms, which
         * is cut to CAP_MS.
         */
        private const val BASE_MS = 5_000L

        /**
         * The cap applies from attempt 11 onward.
         */
        private const val CAP_MS = 60 * 60_000L

        /** Exponential backoff: 5s, 10s, 20s, … capped at 1h. */
        fun backoffMs(attempts: Int): Long =
            minOf(
                CAP_MS,
                BASE_MS shl
                        attempts.minus(1).coerceAtMost(12).coerceAtLeast(0),
            )
    }
}
