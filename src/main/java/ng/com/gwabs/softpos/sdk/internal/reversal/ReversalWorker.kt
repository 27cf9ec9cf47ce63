/*
 * Runs one drainer pass per WorkManager execution and chains follow-up runs while entries remain
 * pending. Two unique work names keep the prompt run (KEEP, so a queued one is not duplicated)
 * apart from the follow-up run (REPLACE, so each pass resets the single follow-up timer). Every
 * request needs a connected network and backs off exponentially from 30 seconds when doWork
 * returns retry.
 */
package ng.com.gwabs.softpos.sdk.internal.reversal

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Background consumer of pending reversals. Thin by design: it owns ONLY
 * scheduling ([androidx.work]). All reconciliation decisions live in
 * [ReversalDrainer], which this worker reaches through [ReversalWorkerHost].
 *
 * Asks for a retry when no drainer is wired or a pass throws, and schedules a
 * follow-up run while entries remain pending.
 */
class ReversalWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val drainer =
            ReversalWorkerHost.drainer ?: return Result.retry()
        // Any exception from the pass becomes a WorkManager retry rather than a failure, so the
        // chain of runs keeps going.
        val pending = try {
            drainer.drainOnce()   // one reconciliation pass; failures keep entries pending
        } catch (_: Exception) {
            return Result.retry()
        }
        if (pending) {
            // The delay is the time until the soonest due entry, clamped to 5 s..1 h; with no due
            // time it is 0, which rises to the 5 s minimum. Example: an entry due in 2 s gives
            // 5,000 ms, and one due in 3 h gives 3,600,000 ms.
            val delay =
                (drainer.nextDueAtMs() ?: System.currentTimeMillis()) -
                        System.currentTimeMillis()
            enqueue(
                applicationContext,
                FOLLOW_UP_NAME,
                ExistingWorkPolicy.REPLACE,
                delay.coerceIn(
                    MIN_FOLLOW_UP_MS,
                    MAX_FOLLOW_UP_MS
                )
            )
        }
        // Success is returned even when entries remain, because the follow-up enqueued above, not
        // WorkManager's retry, carries the work on.
        return Result.success()
    }

    companion object {
        private const val NOW_NAME = "gwabs.softpos.reversal-drain"
        private const val FOLLOW_UP_NAME = "gwabs.softpos.reversal-follow-up"
        private const val MIN_FOLLOW_UP_MS = 5_000L
        private const val MAX_FOLLOW_UP_MS = 60 * 60_000L

        /** Prompt best-effort reconciliation attempt (network-constrained). */
        fun scheduleNow(context: Context) =
            enqueue(context, NOW_NAME, ExistingWorkPolicy.KEEP, 0)

        private fun enqueue(
            context: Context,
            name: String,
            policy: ExistingWorkPolicy,
            delayMs: Long
        ) {
            val request = OneTimeWorkRequest.Builder(ReversalWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.SECONDS
                )
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(name, policy, request)
        }
    }
}
