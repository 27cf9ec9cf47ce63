/*
 * GwabsLivenessAnalyzer.evaluateLivenessFrames on 16x16 luma grids as GwabsLivenessActivity
 * samples them from the camera's Y plane: a textured face that moves between frames with three
 * timed challenge steps passes with a signed proof; the same frame held still fails as a static
 * image. Then the other refusals: too few frames, no selfie, dark or flat frames, a hurried step
 * (the 450 ms floor holds even when the caller asks for less) and a single distinct challenge.
 */
package ng.com.gwabs.merchant.liveness

import java.util.Base64
import java.util.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Calls evaluateLivenessFrames through one helper that fixes the serial, nonce, timestamp and
 * session identifiers. Each test can swap the frames, challenges, step proofs, selfie or minimum
 * step time. Frames are 256-value arrays that grid builds from a seeded Random, so every run sees
 * the same pixels. A pass must return the selfie, a 64-hex SHA-256 and proof JSON. Every refusal
 * returns an empty hash, and the static case also empties the selfie and proof.
 */
class GwabsLivenessAnalyzerTest {

    private val selfie = ByteArray(512) { (it * 7).toByte() }
    private val challenges = listOf(LivenessChallenge.TURN_HEAD_LEFT, LivenessChallenge.BLINK_EYES, LivenessChallenge.SMILE)
    /**
     * Step i runs from 1000 + 900i to 1800 + 900i ms, so each step lasts 800 ms, above the floor.
     */
    private val steps = challenges.mapIndexed { i, c -> LivenessStepProof(c, 1_000L + i * 900, 1_800L + i * 900, 0.8) }

    /** A 16x16 luma grid with face-like texture: cell values spread over 70..190, seeded. */
    private fun grid(seed: Long, offset: Double = 0.0, spread: Int = 120): DoubleArray {
        val random = Random(seed)
        // Each cell is 70 plus a value in 0..spread plus offset. The defaults give 70..190; offset
        // -60 with spread 40 gives 10..50.
        return DoubleArray(256) { 70.0 + random.nextInt(spread + 1) + offset }
    }

    private fun evaluate(
        frames: List<DoubleArray>,
        done: List<LivenessChallenge> = challenges,
        proofs: List<LivenessStepProof> = steps,
        photo: ByteArray = selfie,
        minStepMs: Long = GwabsLivenessAnalyzer.MIN_STEP_DURATION_MS,
    ) = GwabsLivenessAnalyzer.evaluateLivenessFrames(
        frames, done, "SN-0042", "nonce-7", 1_741_600_000L, photo,
        sessionId = "sess-1", sessionToken = "tok-1", stepProofs = proofs, minStepDurationMs = minStepMs,
    )

    @Test
    fun movingTexturedFaceWithThreeTimedStepsPassesWithAProof() {
        // Seeds 1 to 6 give six different grids, so the picture changes between samples.
        val result = evaluate((1L..6L).map { grid(it) })

        assertTrue(result.errorMessage, result.passed)
        assertNull(result.errorMessage)
        assertTrue(result.confidenceScore in 0.72..0.99)
        assertEquals(challenges, result.challengesCompleted)
        assertEquals(steps, result.completedSteps)
        assertArrayEquals(selfie, Base64.getDecoder().decode(result.selfieJpegBase64))
        assertTrue(result.signedProofSha256, result.signedProofSha256.matches(Regex("[0-9a-f]{64}")))
        val proof = JSONObject(result.livenessProofJson!!)
        assertEquals("sess-1", proof.getString("sessionId"))
        assertFalse(proof.getBoolean("staticImageDetected"))
        val proofSteps = proof.getJSONArray("steps")
        assertEquals(listOf("TURN_HEAD_LEFT", "BLINK_EYES", "SMILE"), (0 until 3).map { proofSteps.getJSONObject(it).getString("challenge") })
        // The first step's duration is 1800 - 1000 = 800 ms.
        assertEquals(800L, proofSteps.getJSONObject(0).getLong("durationMs"))
    }

    @Test
    fun sameFrameHeldStillFailsAsAStaticImage() {
        // Six copies of one grid, so nothing changes between frames.
        val result = evaluate(List(6) { grid(1) })

        assertFalse(result.passed)
        assertTrue(result.errorMessage, result.errorMessage!!.startsWith("Static image detected"))
        assertEquals(0.0, result.confidenceScore, 0.0)
        assertEquals("", result.signedProofSha256)
        assertEquals("", result.selfieJpegBase64)
        assertNull(result.livenessProofJson)
        assertTrue(result.completedSteps.isEmpty())
    }

    @Test
    fun refusesShortDarkFlatOrHurriedSessions() {
        val lively = (1L..6L).map { grid(it) }
        // SMILE lasts 5449 - 5000 = 449 ms, under the 450 ms floor, and passing minStepMs 100 must
        // not lower that floor.
        val hurried = steps.take(2) + LivenessStepProof(LivenessChallenge.SMILE, 5_000, 5_449)
        // Two frames are too few, and a 63-byte selfie counts as missing. The dark grids lie in
        // 10..50. Each flat frame repeats one value, 103 through 118 across the six frames.
        val refusals = mapOf(
            "Insufficient camera frames" to evaluate(lively.take(2)),
            "Missing facial frame" to evaluate(lively, photo = ByteArray(63)),
            "Lighting out of range" to evaluate((1L..6L).map { grid(it, offset = -60.0, spread = 40) }),
            "Flat or obstructed frame" to evaluate((1L..6L).map { DoubleArray(256) { _ -> 100.0 + 3 * it } }),
            "Liveness challenge completed too quickly" to evaluate(lively, proofs = hurried, minStepMs = 100),
        )
        refusals.forEach { (reason, result) ->
            assertFalse(reason, result.passed)
            // Reasons are matched by prefix, so a message may carry detail after the reason.
            assertTrue("$reason / ${result.errorMessage}", result.errorMessage!!.startsWith(reason))
            assertEquals(reason, "", result.signedProofSha256)
        }
    }

    @Test
    fun oneDistinctChallengeFailsEvenWhenMotionAndTextureScoreHigh() {
        val blinks = listOf(LivenessChallenge.BLINK_EYES, LivenessChallenge.BLINK_EYES, LivenessChallenge.BLINK_EYES)
        // Three blinks collapse to one entry in challengesCompleted, and no step proofs are given.
        val result = evaluate((1L..6L).map { grid(it) }, done = blinks, proofs = emptyList())

        assertFalse(result.passed)
        // Confidence reaches 0.72, yet the result fails under the low-confidence message. The
        // number of distinct challenges therefore counts apart from the score.
        assertTrue(result.confidenceScore >= 0.72)
        assertEquals(listOf(LivenessChallenge.BLINK_EYES), result.challengesCompleted)
        assertTrue(result.errorMessage, result.errorMessage!!.startsWith("Liveness confidence too low"))
        assertNull(result.livenessProofJson)
    }
}
