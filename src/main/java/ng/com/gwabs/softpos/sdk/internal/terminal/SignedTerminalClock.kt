/*
 * Provides a Clock that starts from a server-supplied epoch second and moves forward with a
 * monotonic counter rather than the device wall clock. nextOrigin shifts the receipt origin when a
 * newer server time arrives. canRestore decides whether a persisted origin is still valid on the
 * current boot.
 */
package ng.com.gwabs.softpos.sdk.internal.terminal

import java.time.Clock
import java.time.Instant
import java.time.ZoneId

/**
 * A [java.time.Clock] reading a server epoch second advanced by the monotonic time elapsed since it was
 * received. [zoneId] is carried over by [withZone].
 */
internal class SignedTerminalClock(
    private val serverEpochSeconds: Long,
    /** Monotonic reading at receipt — readings add the elapsed-clock advance past it. */
    private val elapsedAtReceiptMs: Long,
    private val elapsedNowMs: () -> Long,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
) : Clock() {
    /**
     * For example, with server second 1000, receipt at 5000 ms and now at 7500 ms, the instant is
     * 1002.5 s.
     */
    override fun instant(): Instant =
        Instant.ofEpochSecond(serverEpochSeconds).plusMillis(elapsedNowMs() - elapsedAtReceiptMs)

    override fun getZone(): ZoneId = zoneId

    /**
     * The new clock reuses the same elapsed source and origin, so both clocks read the same
     * instant.
     */
    override fun withZone(zone: ZoneId): Clock = SignedTerminalClock(serverEpochSeconds, elapsedAtReceiptMs, elapsedNowMs, zone)

    /**
     * For nextOrigin, the values 1000, 5000 and 1010 give 15000, so a receipt at 16000 yields
     * 15000.
     */
    companion object {
        /**
         * The elapsed-clock origin for a newer server epoch: the previous origin moved by the epoch
         * advance, but never later than [receivedMs].
         */
        fun nextOrigin(
            previousEpoch: Long,
            previousOriginMs: Long,
            newEpoch: Long,
            receivedMs: Long,
        ): Long = minOf(receivedMs, (newEpoch - previousEpoch) * 1000L + previousOriginMs)

        /**
         * A stored receipt stamp is usable only on the same, known boot and when it lies between 0 and the
         * current elapsed reading.
         */
        fun canRestore(storedBoot: Int, currentBoot: Int, receiptMs: Long, elapsedNowMs: Long): Boolean =
            storedBoot >= 0 && storedBoot == currentBoot && receiptMs in 0L..elapsedNowMs
    }
}
