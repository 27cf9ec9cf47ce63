/*
 * A process-wide slot through which the worker finds a drainer set elsewhere.
 */
package ng.com.gwabs.softpos.sdk.internal.reversal

/**
 * Static handle through which [ReversalWorker] reaches the [ReversalDrainer].
 * Null until set; the worker then asks for a retry (the reversal stays persisted).
 */
object ReversalWorkerHost {
    @Volatile
    var drainer: ReversalDrainer? = null
}
