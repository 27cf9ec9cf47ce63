/*
 * Coalesces shutdown requests. Only the first begin starts a close, and every caller's listener is
 * queued. The starter then calls finish to take all the listeners and reopen the gate. Both
 * methods lock the instance.
 */
package ng.com.gwabs.softpos.sdk.internal

import ng.com.gwabs.softpos.sdk.ShutdownListener

/**
 * Deduplicates shutdown requests: the first [begin] starts the close, later callers only
 * enqueue their listeners. [finish] hands back every listener enqueued so far.
 */
internal class ShutdownGate {
    @Volatile
    var closing: Boolean = false
        private set
    private val callbacks = mutableListOf<ShutdownListener>()

    /**
     * Returns whether THIS caller began the close, enqueuing its listener for the drain
     * either way so no caller's listener is lost.
     */
    @Synchronized
    fun begin(listener: ShutdownListener?): Boolean {
        listener?.let { callbacks.add(it) }
        // A caller arriving mid-close gets false, but its listener is already queued for the
        // starter's finish.
        if (closing) return false
        closing = true
        return true
    }

    /** The starting caller's drain: every listener enqueued up to now. */
    @Synchronized
    fun finish(): List<ShutdownListener> {
        val drained = callbacks.toList()
        callbacks.clear()
        // Reset the gate so a later shutdown can begin again.
        closing = false
        return drained
    }
}
