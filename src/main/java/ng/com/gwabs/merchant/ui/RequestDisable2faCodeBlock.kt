/*
 * Requests a disable-2FA code off the main thread, maps each RemoteOtpSentResult variant to a
 * success flag and message for onResult, then clears the model's authBusy flag.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.RemoteOtpSentResult

/**
 * Disable-2FA code request runs on [Dispatchers.IO] and clears authBusy on every exit path,
 * including any [Throwable] thrown by the IO call or while handling its result.
 */
internal suspend fun requestDisable2faCodeBlock(
    model: SaleViewModel,
    baseUrl: String,
    token: String,
    onResult: (kotlin.Boolean, String) -> Unit,
) {
    try {
        val res =
            withContext(Dispatchers.IO) {
                requestDisable2faCodeCall(baseUrl, token)
            }
        when (res) {
            is RemoteOtpSentResult.Sent ->
                onResult(true, "6-digit code sent to ${res.maskedEmail}.")
            is RemoteOtpSentResult.RateLimited -> onResult(false, res.message)
            is RemoteOtpSentResult.Error -> onResult(false, res.message)
            is RemoteOtpSentResult.NetworkError -> onResult(false, res.message)
        }
    } catch (t: kotlin.Throwable) {
        // Catching Throwable also covers coroutine cancellation, so authBusy is cleared and the
        // error rethrown, and the clear below is skipped.
        model.authBusy = false
        throw t
    }
    // This runs only after onResult returns, so the callback still sees authBusy set.
    model.authBusy = false
}
