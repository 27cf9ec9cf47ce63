/*
 * Starts an in-app liveness check by fetching a liveness session off the main thread, then turning
 * its challenges and flash colour into a LivenessConfig for launchLivenessSdk. If the session
 * request fails with code 503 or reason GWABSCHECK_DISABLED, the SDK is launched with only the
 * nonce. Other failures clear livenessBusy and show the server's message. Results for a stale
 * walletSessionGeneration are discarded.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.liveness.FlashColor
import ng.com.gwabs.merchant.liveness.GwabsLivenessAnalyzer
import ng.com.gwabs.merchant.liveness.LivenessChallenge
import ng.com.gwabs.merchant.liveness.LivenessConfig
import ng.com.gwabs.merchant.tms.CommerceApiResult

internal suspend fun SaleViewModel.launchInAppLivenessCheck(
    gen: Long,
    nonce: String,
    baseUrl: String,
    token: String,
    activity: Activity
) {
    when (val sessRes = withContext(Dispatchers.IO) { livenessSessionRes(baseUrl, token) }) {
        is CommerceApiResult.Ok -> {
            if (gen != walletSessionGeneration) return
            val sess = sessRes.data
            // Challenge strings that fromWire does not recognise are dropped.
            val mapped = sess.challenges.mapNotNull { LivenessChallenge.fromWire(it) }
            // A blank sessionId makes the nonce the first argument and passes sessionId as null,
            // and a blank sessionToken is also passed as null.
            launchLivenessSdk(
                activity,
                LivenessConfig(
                    sess.sessionId.ifBlank { nonce },
                    mapped.ifEmpty {
                        // When no challenge is recognised, the check falls back to this fixed
                        // three-step sequence.
                        listOf(
                            LivenessChallenge.TURN_HEAD_LEFT,
                            LivenessChallenge.BLINK_EYES,
                            LivenessChallenge.SMILE,
                        )
                    },
                    sessionId = sess.sessionId.ifBlank { null },
                    sessionToken = sess.sessionToken.takeIf { it.isNotBlank() },
                    flashColor = FlashColor.fromWire(sess.flashColor),
                    minStepDurationMs = GwabsLivenessAnalyzer.MIN_STEP_DURATION_MS,
                    enableFlashCheck = true,
                    showPreviewScreen = true,
                )
            )
        }
        is CommerceApiResult.Error -> {
            if (gen != walletSessionGeneration) return
            // Service unavailable or disabled: run the check with a local-only session.
            if (sessRes.code == 503 || sessRes.reason == "GWABSCHECK_DISABLED") {
                launchLivenessSdk(
                    activity,
                    LivenessConfig(sessionNonce = nonce),
                )
                return
            }
            // The busy flag is cleared only on this path, because the success and fallback paths
            // hand control to the SDK.
            livenessBusy = false
            livenessStatusMessage = sessRes.message
        }
    }
}
