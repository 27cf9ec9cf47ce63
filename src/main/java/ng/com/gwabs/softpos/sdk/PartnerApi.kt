/*
 * Turns the start/cancel listener API into a cold Flow of transaction updates.
 */
package ng.com.gwabs.softpos.sdk

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

/**
 * Adapt a callback surface to a Flow: mounts a [TxnListener] via [start],
 * delivers [TxnEvent]s as Progress, the [TxnResult] as Completed, then
 * closes. When the flow closes or its collector is cancelled, [cancel] runs
 * with the same listener instance.
 *
 * Up to 32 updates are buffered; on overflow the oldest are dropped so a
 * slow collector never blocks the sender.
 */
fun transactionUpdates(
    start: (TxnListener) -> Unit,
    cancel: (TxnListener) -> Unit,
): Flow<TransactionUpdate> = callbackFlow {
    // The same object is handed to both start and cancel, so cancel can find the listener that
    // start registered.
    val listener = object : TxnListener {
        override fun onEvent(event: TxnEvent) {
            // DROP_OLDEST never rejects and never suspends.
            trySend(TransactionUpdate.Progress(event))
        }
        override fun onResult(result: TxnResult) {
            trySend(TransactionUpdate.Completed(result))
            // Closing after the result ends the flow. Any send after that fails quietly.
            close()
        }
    }
    start(listener)
    // cancel runs after a normal result as well as when the collector is cancelled.
    awaitClose { cancel(listener) }
}.buffer(32, onBufferOverflow = BufferOverflow.DROP_OLDEST)
