/*
 * Shuts an executor down and blocks until its queued tasks finish, retrying the one-second wait
 * after any interrupt and setting the interrupt flag again once terminated.
 */
package ng.com.gwabs.softpos.sdk.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Shuts [this] down and waits for it to become terminated, tolerating interruption and restoring
 * the thread's interrupt flag afterwards.
 */
internal fun ExecutorService.drainAndClose() {
    shutdown()
    var interrupted = false
    try {
        while (!isTerminated) {
            try {
                awaitTermination(1, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                interrupted = true
            }
        }
    } finally {
        if (interrupted) Thread.currentThread().interrupt()
    }
}
