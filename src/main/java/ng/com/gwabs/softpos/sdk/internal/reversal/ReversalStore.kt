/*
 * Abstracts the persistence of pending reversals keyed by requestId. get defaults to a linear scan
 * of all(), so an implementation needs only all, put and remove, and takeUnreadableFlag defaults
 * to false.
 */
package ng.com.gwabs.softpos.sdk.internal.reversal

/** Backing persistence for [ReversalQueue]. */
interface ReversalStore {
    fun all(): List<PendingReversal>

    fun get(requestId: String): PendingReversal? =
        all().firstOrNull { it.requestId == requestId }

    fun put(entry: PendingReversal)

    fun remove(requestId: String): Boolean

    /**
     * True when a prior load of this store could not read it, so that
     * "no pending financial operation" can be told apart from "the store
     * was unreadable". The default store never reports this.
     */
    fun takeUnreadableFlag(): Boolean = false
}
