/*
 * Models the four outcomes of sending an OTP; since the interface is sealed, a when over it must
 * cover every case.
 */
package ng.com.gwabs.merchant.tms

sealed interface RemoteOtpSentResult {
    data class Sent(
        val maskedEmail: String,
        val expiresInSeconds: Long,
    ) : RemoteOtpSentResult
    data class RateLimited(val message: String) : RemoteOtpSentResult
    data class Error(val message: String) : RemoteOtpSentResult
    data class NetworkError(val message: String) : RemoteOtpSentResult
}
