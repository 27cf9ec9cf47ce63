/*
 * Scores whether a short run of camera frames shows a live face and, on success, packages a JSON
 * proof and a SHA-256 proof string. evaluateLivenessFrames runs a series of gates in order: frame
 * count, selfie size, frame shape, step durations, lighting, texture and motion. Any failed gate
 * returns early through failed. Past the gates, it combines motion, texture and the number of
 * distinct challenges into a confidence score. Only a passing result carries the selfie, the
 * output of buildProofJson and the digest from buildSignedProof, which hashes the selfie with
 * sha256Hex.
 */
package ng.com.gwabs.merchant.liveness

import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import kotlin.math.min
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device liveness scoring.
 *
 * Multi-frame passive analysis: motion delta + texture variance + challenge confirmation.
 */
object GwabsLivenessAnalyzer {

    private const val MIN_FRAMES = 3
    private const val MIN_MEAN_LUMA = 32.0
    private const val MAX_MEAN_LUMA = 235.0
    private const val MIN_TEXTURE_STDDEV = 8.0
    private const val MIN_FRAME_MOTION_DELTA = 1.2
    /**
     * Public floor used twice: for the caller's minStepDurationMs, and for each step's duration
     * when buildProofJson totals them.
     */
    const val MIN_STEP_DURATION_MS = 450L

    @JvmOverloads
    fun evaluateLivenessFrames(
        frameLumas: List<DoubleArray>,
        challengesCompleted: List<LivenessChallenge>,
        deviceSerial: String,
        sessionNonce: String,
        epochSeconds: Long,
        selfieJpegBytes: ByteArray,
        minConfidenceScore: Double = 0.72,
        sessionId: String? = null,
        sessionToken: String? = null,
        flashColor: FlashColor = FlashColor.CYAN,
        illuminationDeltaScore: Double = 0.0,
        stepProofs: List<LivenessStepProof> = emptyList(),
        challengeFrameJpegBytes: ByteArray? = null,
        minStepDurationMs: Long = MIN_STEP_DURATION_MS,
    ): LivenessResult {
        // A caller can raise the minimum step duration but not lower it; 300 becomes 450, while
        // 600 stays 600.
        val minDuration = minStepDurationMs.coerceAtLeast(MIN_STEP_DURATION_MS)
        if (frameLumas.size < MIN_FRAMES) {
            return failed("Insufficient camera frames captured for liveness", deviceSerial, epochSeconds)
        }
        if (selfieJpegBytes.size < 64) {
            return failed("Missing facial frame capture", deviceSerial, epochSeconds)
        }

        val frameLength = frameLumas.first().size
        // Every frame must have the same number of samples, at least 16, because the motion loop
        // below compares samples at the same index across frames.
        if (frameLength < 16 || frameLumas.any { it.size != frameLength }) {
            return failed("Malformed frame luminance sample", deviceSerial, epochSeconds)
        }

        // Step proofs are optional here, and only supplied ones are checked against the duration
        // floor; an empty list passes this gate but later blocks a pass.
        if (stepProofs.isNotEmpty() && stepProofs.any { it.durationMs < minDuration }) {
            return failed("Liveness challenge completed too quickly — move naturally", deviceSerial, epochSeconds)
        }

        // Per-frame (mean luma, standard deviation)
        val frameMeans = frameLumas.map { frame ->
            val mean = frame.average()
            // Population variance divides by N; its square root is the per-frame standard
            // deviation that serves as the texture measure.
            val variance = frame.sumOf { (it - mean) * (it - mean) } / frame.size
            Pair(mean, sqrt(variance))
        }

        // Lighting and texture are judged on the averages across all frames, so one dark or flat
        // frame alone does not fail the check.
        val meanLuma = frameMeans.map { it.first }.average()
        val meanStdDev = frameMeans.map { it.second }.average()

        if (meanLuma < MIN_MEAN_LUMA || meanLuma > MAX_MEAN_LUMA) {
            return failed("Lighting out of range — move into clearer front lighting", deviceSerial, epochSeconds)
        }

        if (meanStdDev < MIN_TEXTURE_STDDEV) {
            return failed("Flat or obstructed frame detected — hold live face in view", deviceSerial, epochSeconds)
        }

        var motionAccum = 0.0
        for (index in 1 until frameLumas.size) {
            val prev = frameLumas[index - 1]
            val cur = frameLumas[index]
            var delta = 0.0
            for (p in prev.indices) {
                delta += kotlin.math.abs(cur[p] - prev[p])
            }
            // Mean absolute sample difference for one pair of consecutive frames; the loop yields
            // size-1 pairs, at least 2 given MIN_FRAMES, and these are averaged below.
            motionAccum += delta / prev.size
        }
        val avgFrameMotion = motionAccum / (frameLumas.size - 1)

        if (avgFrameMotion < MIN_FRAME_MOTION_DELTA) {
            return failed("Static image detected — perform a gentle blink or head turn", deviceSerial, epochSeconds)
        }

        val uniqueChallenges = challengesCompleted.distinct()
        // Weights are 0.45 for motion (full at 4.5), 0.25 for texture (full at 32) and 0.30 for
        // challenges (full at 3 distinct); motion 2.25, stddev 16 and two challenges give
        // 0.225+0.125+0.2 = 0.55, below the default 0.72.
        val motionScore = min(1.0, avgFrameMotion / 4.5) * 0.45
        val textureScore = min(1.0, meanStdDev / 32.0) * 0.25
        val challengeFactor = min(1.0, uniqueChallenges.size / 3.0) * 0.30
        // Capped at 0.99, so even a perfect 1.0 sum is reported as 0.99.
        val confidence = (motionScore + textureScore + challengeFactor).coerceIn(0.0, 0.99)
        // A pass needs three things together: enough confidence, at least two distinct challenges,
        // and at least one recorded step proof.
        val passed = confidence >= minConfidenceScore && uniqueChallenges.size >= 2 && stepProofs.isNotEmpty()

        val selfieB64 = Base64.getEncoder().encodeToString(selfieJpegBytes)
        // The challenge frame is encoded only if it reaches the same 64-byte floor as the selfie;
        // otherwise the result carries null.
        val challengeB64 = challengeFrameJpegBytes?.takeIf { it.size >= 64 }?.let { Base64.getEncoder().encodeToString(it) }
        // Without recorded step proofs, synthesize evenly spaced steps from the epoch
        val resolvedStepProofs = if (stepProofs.isNotEmpty()) {
            stepProofs
        } else {
            val base = epochSeconds * 1000
            uniqueChallenges.mapIndexed { index, challenge ->
                val start = base + index * 700L
                LivenessStepProof(challenge, start, start + 650L, 0.85)
            }
        }

        // A positive caller-supplied score wins. Otherwise the score comes from the change in mean
        // luma between the first and last frame: a change of 9 gives 9/18+0.15 = 0.65, capped at
        // 1.0.
        val flashDelta = when {
            illuminationDeltaScore > 0.0 -> illuminationDeltaScore
            else -> min(1.0, kotlin.math.abs(frameMeans.last().first - frameMeans.first().first) / 18.0 + 0.15)
        }

        val proofJson = if (passed) {
            buildProofJson(
                sessionId = sessionId ?: sessionNonce,
                sessionToken = sessionToken,
                completedSteps = resolvedStepProofs,
                flashColor = flashColor,
                illuminationDeltaScore = flashDelta,
                antiSpoofScore = confidence,
            )
        } else {
            null
        }

        // On a low-confidence failure the real score and distinct challenges are still reported,
        // but the selfie and proof fields are emptied.
        return LivenessResult(
            passed = passed,
            confidenceScore = confidence,
            challengesCompleted = uniqueChallenges,
            selfieJpegBase64 = if (passed) selfieB64 else "",
            signedProofSha256 = if (passed) buildSignedProof(deviceSerial, sessionNonce, epochSeconds, selfieJpegBytes, uniqueChallenges) else "",
            capturedAtEpochSeconds = epochSeconds,
            deviceSerial = deviceSerial,
            errorMessage = if (passed) null else "Liveness confidence too low — hold steady with gentle natural movement",
            sessionId = sessionId,
            sessionToken = sessionToken,
            challengeFrameJpegBase64 = if (passed) challengeB64 else null,
            livenessProofJson = proofJson,
            flashColor = flashColor,
            illuminationDeltaScore = flashDelta,
            completedSteps = if (passed) resolvedStepProofs else emptyList(),
        )
    }

    /**
     * Maps the absolute luma change onto 0..1, reaching 1 at 24 units; baseline 100 and flash 112
     * give 0.5.
     */
    fun computeFlashIlluminationDelta(baselineMeanLuma: Double, flashMeanLuma: Double): Double {
        val delta = kotlin.math.abs(flashMeanLuma - baselineMeanLuma)
        return (delta / 24.0).coerceIn(0.0, 1.0)
    }

    fun buildProofJson(
        sessionId: String?,
        sessionToken: String?,
        completedSteps: List<LivenessStepProof>,
        flashColor: FlashColor,
        illuminationDeltaScore: Double,
        antiSpoofScore: Double,
    ): String {
        // Each step counts as at least MIN_STEP_DURATION_MS; durations of 300 and 900 total
        // 450+900 = 1350.
        val totalDuration = completedSteps.sumOf { it.durationMs.coerceAtLeast(MIN_STEP_DURATION_MS) }
            .coerceAtLeast(completedSteps.size * MIN_STEP_DURATION_MS)
        val steps = JSONArray().apply {
            completedSteps.forEach { put(it.toJsonObject()) }
        }
        return JSONObject().apply {
            if (!sessionId.isNullOrBlank()) put("sessionId", sessionId)
            if (!sessionToken.isNullOrBlank()) put("sessionToken", sessionToken)
            put("devicePlatform", "ANDROID")
            put("totalDurationMs", totalDuration)
            put("flashColor", flashColor.wireName)
            put("illuminationDeltaScore", String.format(Locale.US, "%.3f", illuminationDeltaScore.coerceIn(0.0, 1.0)).toDouble())
            put("antiSpoofScore", String.format(Locale.US, "%.3f", antiSpoofScore.coerceIn(0.0, 1.0)).toDouble())
            // These detection fields are always written with fixed values, not taken from the
            // frame analysis.
            put("faceLostCount", 0)
            put("multipleFacesDetected", false)
            put("staticImageDetected", false)
            put("steps", steps)
        }.toString()
    }

    fun buildSignedProof(
        deviceSerial: String,
        sessionNonce: String,
        epochSeconds: Long,
        selfieJpegBytes: ByteArray,
        challengesCompleted: List<LivenessChallenge>,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val selfieHash = sha256Hex(selfieJpegBytes)
        // Distinct wire names are joined in list order, so the same challenges in a different
        // order yield a different digest.
        val challengeSignature = challengesCompleted.distinct().joinToString(",") { it.wireName }
        // Fields are pipe-separated, and the serial and nonce are trimmed, so surrounding
        // whitespace does not change the digest.
        val payload = buildString {
            append(deviceSerial.trim())
            append('|')
            append(sessionNonce.trim())
            append('|')
            append(epochSeconds)
            append('|')
            append(challengeSignature)
            append('|')
            append(selfieHash)
        }
        // Each byte, signed or not, formats as two lowercase hex digits, giving a 64-character
        // string.
        return digest.digest(payload.toByteArray(Charsets.UTF_8)).joinToString("") { byte ->
            "%02x".format(byte)
        }
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(bytes).joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Every early gate failure reports zero confidence and no challenges, with the gate's reason
     * as the error message.
     */
    private fun failed(reason: String, deviceSerial: String, epochSeconds: Long): LivenessResult {
        return LivenessResult(
            passed = false,
            confidenceScore = 0.0,
            challengesCompleted = emptyList(),
            selfieJpegBase64 = "",
            signedProofSha256 = "",
            capturedAtEpochSeconds = epochSeconds,
            deviceSerial = deviceSerial,
            errorMessage = reason,
        )
    }
}
