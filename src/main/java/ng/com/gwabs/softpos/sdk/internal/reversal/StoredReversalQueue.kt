/*
 * Keeps pending reversals from being lost: enqueue saves each entry to the store or, when that
 * throws, holds it in memory, then asks the scheduler to run; later calls retry held entries
 * first, oldest first.
 */
package ng.com.gwabs.softpos.sdk.internal.reversal

import java.util.concurrent.ConcurrentLinkedQueue

internal class StoredReversalQueue(
    private val store: ReversalStore,
    private val clock: () -> Long = System::currentTimeMillis,
    private val schedule: () -> Unit,
) : ReversalQueue {

    private val unsaved = ConcurrentLinkedQueue<PendingReversal>()

    override fun enqueue(requestId: String, reference: String, terminalId: String?) {
        val now = clock()
        val entry = PendingReversal(
            requestId = requestId,
            reference = reference,
            enqueuedAtMs = now,
            attempts = 0,
            nextAttemptAtMs = now,
            terminalId = terminalId,
        )
        try {
            // Held entries are saved first so their order is kept; if any put throws, the new
            // entry is held too.
            flushUnsaved()
            store.put(entry)
        } catch (_: Exception) {
            unsaved.add(entry)
        }
        try {
            schedule()
        } catch (_: Exception) {
            // Scheduling is best-effort; a failure here is ignored.
        }
    }

    override fun pending(): List<PendingReversal> = try {
        persistPending()
        store.all()
    } catch (_: Exception) {
        emptyList()
    }.filter { !it.resolved } + unsaved.filter { !it.resolved }

    fun unsavedCount(): Int = unsaved.size

    fun persistPending(): Boolean = try {
        flushUnsaved()
        true
    } catch (_: Exception) {
        false
    }

    @Synchronized
    private fun flushUnsaved() {
        while (true) {
            // An entry leaves the queue only after its put succeeds, so a failure leaves it at the
            // head for the next retry.
            val entry = unsaved.peek() ?: break
            store.put(entry)
            unsaved.poll()
        }
    }
}
