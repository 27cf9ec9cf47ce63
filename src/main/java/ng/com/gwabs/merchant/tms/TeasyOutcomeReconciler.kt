/*
 * Runs a reconcile pass over three injected functions: loadPending supplies the records,
 * queryStatus asks each record's terminal, and applyStatus stores the answer and returns the
 * updated record. No state is kept between calls, so every pass reloads the pending list.
 */
package ng.com.gwabs.merchant.tms

import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus

/**
 * Resolves pending transactions by querying each one's status on its own terminal, using the
 * terminalId and rrn stored on the transaction, and applying the result via [applyStatus].
 *
 *  - Records with a blank terminal id or rrn are skipped.
 *  - If the status query fails with a transient network/host/rate-limit error, the pass aborts
 *    and the remaining records stay pending for the next pass.
 *  - Any other query failure skips that record.
 */
class TeasyOutcomeReconciler(
    private val loadPending: () -> List<StoredTransaction>,
    private val queryStatus: (terminalId: String, rrn: String) -> TeasyStatusResult,
    private val applyStatus: (reference: String, serverStatus: TeasyStatusResult) -> StoredTransaction?,
) {

    /**
     * One reconcile pass: query each pending transaction's terminal, apply the server's status,
     * and report the records whose status is no longer [StoredTxnStatus.OUTCOME_UNKNOWN].
     * Records that could not be queried or stay unknown are not returned.
     */
    fun reconcileOnce(): List<TeasyReconcileOutcome> {
        val resolved = mutableListOf<TeasyReconcileOutcome>()
        for (tx in loadPending()) {
            // Trimming before the blank check means an id of only spaces counts as absent, and the
            // trimmed values are what queryStatus receives.
            val terminalId = tx.terminalId?.trim().orEmpty()
            val rrn = tx.rrn?.trim().orEmpty()
            if (terminalId.isBlank() || rrn.isBlank()) continue
            val serverStatus = try {
                queryStatus(terminalId, rrn)
            } catch (e: TeasyApiException) {
                // Using break rather than continue matters here: with five pending records and a
                // timeout on the second, records three to five are not queried this pass.
                if (e.category in TRANSIENT_ABORT_CATEGORIES) break // transient: abort the pass
                continue // other API error: leave pending, try later
            } catch (e: Exception) {
                // Non-API exceptions are handled like non-transient API errors, so only this
                // record is skipped.
                continue
            }
            val updated = applyStatus(tx.reference, serverStatus)
            // A null from applyStatus or a status still OUTCOME_UNKNOWN leaves the record out, so
            // the result holds only records this pass settled.
            if (updated != null && updated.status != StoredTxnStatus.OUTCOME_UNKNOWN) {
                resolved += TeasyReconcileOutcome(tx.reference, updated, serverStatus)
            }
        }
        return resolved
    }

    private companion object {
        /** Transient failures: stop the pass and retry later (transaction stays pending). */
        val TRANSIENT_ABORT_CATEGORIES = setOf(
            TeasyErrorCategory.NETWORK_UNAVAILABLE,
            TeasyErrorCategory.HOST_UNAVAILABLE,
            TeasyErrorCategory.HOST_TIMEOUT,
            TeasyErrorCategory.RATE_LIMITED,
        )
    }
}
