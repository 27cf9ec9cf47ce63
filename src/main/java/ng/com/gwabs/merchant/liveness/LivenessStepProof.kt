/*
 * Records the timing and peak-metric evidence for one finished challenge step and turns it into a
 * JSON object for a proof document.
 */
package ng.com.gwabs.merchant.liveness

import java.util.Locale

import org.json.JSONObject

/**
 * Evidence for a single completed liveness challenge step.
 *
 * @property type           Which challenge was completed.
 * @property startedAtMs    Epoch milliseconds when the step started.
 * @property completedAtMs  Epoch milliseconds when the step was completed.
 * @property peakMetric     The peak face-metric value observed during this step.
 */
data class LivenessStepProof(
    val type: LivenessChallenge,
    val startedAtMs: Long,
    val completedAtMs: Long,
    val peakMetric: Double = 0.85,
) {
    /** Time to complete this step. Clamped to [0, 120_000]. */
    val durationMs: Long get() = (completedAtMs - startedAtMs).coerceIn(0L, 120_000L)

    /** Serialise to a [JSONObject]. */
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("challenge", type.wireName)
        put("startedAtMs", startedAtMs)
        put("completedAtMs", completedAtMs)
        // This is the clamped derived value rather than a raw difference: a start of 1_000 and a
        // completion of 4_500 give 3_500, and a completion before the start gives 0.
        put("durationMs", durationMs)
        put("peakMetric", "%.3f".format(Locale.US, peakMetric).toDouble())
    }
}
