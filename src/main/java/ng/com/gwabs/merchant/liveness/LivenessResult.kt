/*
 * Carries the full outcome of one liveness capture as an immutable value: the pass flag and
 * confidence, the challenges and per-step proofs, the encoded frames, the proof hash and the
 * session identifiers. Every field after deviceSerial has a default (null, CYAN, 0.0 or an empty
 * list), so a caller can build a result from only the core capture data.
 */
package ng.com.gwabs.merchant.liveness

/**
 * Outcome of a one-shot liveness capture.
 *
 * @property passed true when the liveness check passed.
 * @property confidenceScore confidence of the liveness decision.
 * @property challengesCompleted every [LivenessChallenge] the user executed in this session.
 * @property selfieJpegBase64 single-frame JPEG payload, base64-encoded.
 * @property signedProofSha256 SHA-256 proof of the capture.
 * @property capturedAtEpochSeconds UNIX time at moment of capture.
 * @property deviceSerial serial of the capturing device.
 */
data class LivenessResult(
    val passed: Boolean,
    val confidenceScore: Double,
    val challengesCompleted: List<LivenessChallenge>,
    val selfieJpegBase64: String,
    val signedProofSha256: String,
    val capturedAtEpochSeconds: Long,
    val deviceSerial: String,
    val errorMessage: String? = null,
    /** Session id of the liveness session, or null when there is none. */
    val sessionId: String? = null,
    /** Server-issued session token, or null when none was issued. */
    val sessionToken: String? = null,
    /** Base64-encoded JPEG captured during the challenge step. */
    val challengeFrameJpegBase64: String? = null,
    /** Proof document of the liveness session, as JSON. */
    val livenessProofJson: String? = null,
    /** Which flash colour was active during the illumination sequence. */
    val flashColor: FlashColor = FlashColor.CYAN,
    /** Brightness delta observed during the illumination sequence. */
    val illuminationDeltaScore: Double = 0.0,
    /** Ordered list of completed challenge steps with per-step timing and peak metric evidence. */
    val completedSteps: List<LivenessStepProof> = emptyList(),
) {
    /**
     * Only four fields reach the string form, with confidence rounded to two places (0.876 prints
     * as 0.88), so the base64 frames, proof JSON, session token and step proofs never appear in
     * printed or logged results.
     */
    override fun toString(): String =
        "LivenessResult(passed=$passed, confidence=${"%.2f".format(confidenceScore)}, " +
            "challenges=$challengesCompleted, deviceSerial=$deviceSerial)"
}
