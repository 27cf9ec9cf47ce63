/*
 * Builds anonymised telemetry events from a finished transaction and submits them best-effort
 * through a lazily resolved gateway client. record drops events it cannot attribute and maps the
 * result to an outcome and stage with mapOutcomeAndStage. It then replaces the amount with a band,
 * clamps the duration, and either queues sendBestEffort on the single worker or runs it inline.
 * The executor is the only shared state; once closeWorker has shut it down, its discard policy
 * silently drops later asynchronous records.
 */
package ng.com.gwabs.softpos.sdk.internal

import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.TxnResult
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayClient
import ng.com.gwabs.softpos.sdk.internal.gateway.TelemetryWireEvent

/**
 * Composes privacy-safe [TelemetryWireEvent] rows from a transaction's terminal outcome and submits
 * them best-effort through [GatewayClient.submitTelemetry].
 *
 * - outcome / stage reached: derived from the [TxnResult] and the caller's cancel stage
 *   (see [mapOutcomeAndStage]).
 * - amount: the raw minor-units amount is never sent, only a coarse band
 *   (`UNDER_1K`/`1K_TO_15K`/`15K_TO_50K`/`OVER_50K`).
 * - duration: clamped to `[0, MAX_DURATION_MS]`.
 *
 * Submission runs on a dedicated single-threaded daemon worker with a bounded queue; events that do
 * not fit are discarded. When [gateway] resolves to null, nothing is sent.
 */
internal class AdoptionTelemetryReporter(
    private val tenantId: String,
    private val gateway: () -> GatewayClient?,
    /** When false, [record]'s submission runs synchronously on the calling thread. */
    private val dispatchAsync: Boolean = true,
) {
    /**
     * With a core size of zero and a maximum of one, at most one daemon thread runs, so queued
     * events are sent in submission order, and that thread exits after 30 seconds idle. When 32
     * events are already waiting, the single worker is busy, so DiscardPolicy drops the new event
     * without throwing.
     */
    private val executor =
        ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(MAX_QUEUED_EVENTS),
            { r -> Thread(r, "softpos-telemetry").apply { isDaemon = true } },
            ThreadPoolExecutor.DiscardPolicy(),
        )

    /** Closes the worker pool created by this instance. */
    fun closeWorker() {
        // Blocks until the events already queued have been sent or have failed.
        executor.drainAndClose()
    }

    /**
     * Composes a [TelemetryWireEvent] from the given terminal outcome and fires it best-effort.
     * [cancelStage] is the stage reported for a cancelled result ([STAGE_PRE_TAP] /
     * [STAGE_CARD_READ] / [STAGE_PIN_ENTRY] / [STAGE_HOST_WAIT] / [STAGE_RTP_WAIT] /
     * [STAGE_QR_DISPLAY]) and is ignored otherwise.
     */
    fun record(
        merchantId: String?,
        terminalId: String?,
        rail: String,
        amountMinor: Long,
        pinStepReached: Boolean,
        result: TxnResult,
        cancelStage: String,
        durationMs: Long,
    ) {
        // Drop silently on a blank merchant id or a terminal id that is not 8 characters long.
        val mid = merchantId?.takeIf { it.isNotBlank() } ?: return
        // For example, a terminal id of "12345678" passes, while "1234567" or null returns without
        // sending.
        val tid = terminalId?.takeIf { it.length == 8 } ?: return
        // Busy rejections are not reported.
        if (result is TxnResult.Error && result.code == ErrorCode.BUSY) return
        // cancelStage only reaches the event for a CANCELLED error; every other result ignores it.
        val (outcome, stageReached) = mapOutcomeAndStage(rail, result, cancelStage)
        val wire =
            TelemetryWireEvent(
                eventId = UUID.randomUUID().toString(),
                tenantId = tenantId,
                merchantId = mid,
                terminalId = tid,
                rail = rail,
                amountBand = amountBandOf(amountMinor),
                pinStepReached = pinStepReached,
                outcome = outcome,
                abandonedStage = stageReached,
                durationMs = durationMs.coerceIn(0, MAX_DURATION_MS),
            )
        // In synchronous mode the gateway call and its latency land on the caller's thread, but
        // sendBestEffort still swallows its exceptions.
        if (dispatchAsync) executor.execute { sendBestEffort(wire) } else sendBestEffort(wire)
    }

    private fun sendBestEffort(wire: TelemetryWireEvent) {
        try {
            // The gateway is resolved on every send, so a client that becomes available after
            // construction is used, and a null result sends nothing. Only Exception is caught, so
            // an Error still propagates.
            gateway()?.submitTelemetry(wire)
        } catch (_: Exception) {
            // Telemetry failures are swallowed so they never reach the caller.
        }
    }

    companion object {
        /** Dynamic QR rail. */
        @JvmField
        val RAIL_DYNAMIC_QR = "DYNAMIC_QR"

        /** NFC card tap rail. */
        @JvmField
        val RAIL_CARD_TAP = "CARD_TAP"

        /** Request-to-Pay rail. */
        @JvmField
        val RAIL_REQUEST_TO_PAY = "REQUEST_TO_PAY"

        @JvmField
        val STAGE_QR_DISPLAY = "QR_DISPLAY"

        @JvmField
        val STAGE_RTP_WAIT = "RTP_WAIT"

        @JvmField
        val STAGE_CARD_READ = "CARD_READ"

        @JvmField
        val STAGE_PIN_ENTRY = "PIN_ENTRY"

        @JvmField
        val STAGE_HOST_WAIT = "HOST_WAIT"

        @JvmField
        val STAGE_PRE_TAP = "PRE_TAP"

        /**
         * One hour in milliseconds (60 × 60 × 1000); longer durations are sent as exactly this
         * value and negative ones as zero.
         */
        private const val MAX_DURATION_MS = 3_600_000L

        private const val MAX_QUEUED_EVENTS = 32

        /** Coarse amount band; raw amounts are never sent. */
        internal fun amountBandOf(amountMinor: Long): String =
            when {
                // Lower bounds are inclusive: 99_999 gives UNDER_1K, 100_000 gives 1K_TO_15K and
                // 5_000_000 gives OVER_50K; negative amounts fall into UNDER_1K.
                amountMinor < 100_000L -> "UNDER_1K"
                amountMinor < 1_500_000L -> "1K_TO_15K"
                amountMinor < 5_000_000L -> "15K_TO_50K"
                else -> "OVER_50K"
            }

        /** Maps a terminal [TxnResult] (plus the caller's [cancelStage]) to the
         *  `outcome`/`stage_reached` pair. */
        internal fun mapOutcomeAndStage(
            rail: String,
            result: TxnResult,
            cancelStage: String,
        ): kotlin.Pair<String, String?> =
            when (result) {
                is TxnResult.Approved -> "APPROVED" to null
                is TxnResult.Declined -> "DECLINED" to null
                is TxnResult.Error ->
                    when (result.code) {
                        // A cancel is reported at the stage the caller says it happened.
                        ErrorCode.CANCELLED -> "ABANDONED" to cancelStage
                        // A PIN cancel is always reported at PIN_ENTRY, whatever cancelStage says.
                        ErrorCode.PIN_CANCELLED -> "ABANDONED" to STAGE_PIN_ENTRY
                        // QR and Request-to-Pay timeouts count as expiry.
                        ErrorCode.TIMEOUT ->
                            (if (rail == RAIL_DYNAMIC_QR || rail == RAIL_REQUEST_TO_PAY) "EXPIRED" else "TIMEOUT") to null
                        else -> "ERROR" to null
                    }
            }
    }
}
