/*
 * Turns one liveness result into a single backend call and returns its CommerceApiResult
 * unchanged; the multipart path decodes the base64 images first, while the plain path forwards the
 * base64 selfie, score, challenge wire names and proof hash as they are.
 */
package ng.com.gwabs.merchant.tms

import java.util.Base64
import ng.com.gwabs.merchant.liveness.LivenessResult
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient

internal suspend fun livenessCommerceCall(
    result: LivenessResult,
    baseUrl: String,
    token: String,
): CommerceApiResult<String> {
    val proofJson = result.livenessProofJson
    // With a proof document the images are uploaded as multipart; otherwise the plain submission is used.
    return if (!proofJson.isNullOrBlank()) {
        val b64 = Base64.getDecoder()
        // A selfie that fails to decode is sent as an empty byte array instead of aborting the
        // upload.
        val selfie =
            runCatching { b64.decode(result.selfieJpegBase64) }.getOrElse { ByteArray(0) }
        // A missing, blank or undecodable challenge frame becomes null.
        val chal =
            result.challengeFrameJpegBase64?.takeIf { it.isNotBlank() }?.let { d ->
                runCatching { b64.decode(d) }.getOrNull()
            }
        MerchantCommerceClient.verifyLivenessMultipart(
            baseUrl,
            token,
            selfie,
            chal,
            proofJson,
            result.deviceSerial,
        )
    } else {
        MerchantCommerceClient.submitLiveness(
            baseUrl,
            token,
            result.deviceSerial,
            result.confidenceScore,
            result.challengesCompleted.map { it.wireName },
            result.signedProofSha256,
            result.selfieJpegBase64,
        )
    }
}
