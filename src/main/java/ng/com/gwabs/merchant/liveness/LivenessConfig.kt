/*
 * Holds the settings for one liveness session and rejects invalid values at construction, so any
 * instance that exists has already passed the range checks in init.
 */
package ng.com.gwabs.merchant.liveness

data class LivenessConfig @JvmOverloads constructor(
    val sessionNonce: String,
    val requiredChallenges: List<LivenessChallenge> = listOf(
        LivenessChallenge.TURN_HEAD_LEFT,
        LivenessChallenge.BLINK_EYES,
        LivenessChallenge.SMILE
    ),
    val maxDurationSeconds: Int = 60,
    val minConfidenceScore: Double = 0.72,
    val accentColorHex: String = "#2563EB",
    val sessionId: String? = null,
    val sessionToken: String? = null,
    val flashColor: FlashColor = FlashColor.CYAN,
    // Minimum ms per challenge step; values below 450ms are rejected.
    val minStepDurationMs: Long = GwabsLivenessAnalyzer.MIN_STEP_DURATION_MS,
    val enableFlashCheck: Boolean = true,
    val enableVoiceGuidance: Boolean = true,
    val showPreviewScreen: Boolean = true,
    val showPoweredBy: Boolean = true,
    val poweredByLabel: String = "Powered by Examplecorp"
) {
    init {
        // A nonce of 1 to 96 characters passes, while an all-whitespace nonce fails.
        require(sessionNonce.isNotBlank() && sessionNonce.length <= 96) {
            "Invalid liveness sessionNonce"
        }
        require(requiredChallenges.isNotEmpty()) {
            "At least one LivenessChallenge is required"
        }
        require(maxDurationSeconds in 10..120) {
            "maxDurationSeconds must be 10..120"
        }
        // Both bounds are inclusive, so 0.5 and 0.99 are accepted while 0.499 throws
        // IllegalArgumentException.
        require(minConfidenceScore in 0.5..0.99) {
            "minConfidenceScore must be 0.5..0.99"
        }
        require(minStepDurationMs >= GwabsLivenessAnalyzer.MIN_STEP_DURATION_MS) {
            "minStepDurationMs must be >= 450ms"
        }
    }
}
