/*
 * Sends an email and password sign-in to the remote service on the IO dispatcher, then turns each
 * RemoteLoginResult into view-model state. A success completes the login. An email 2FA challenge
 * is stored for a later code step. A pending approval records the signup email, and every other
 * outcome shows a message. The finally block clears the busy flag and zeroes both password arrays
 * on every path.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.RemoteLoginResult

suspend fun SaleViewModel.signInWithEmailFlow(
    password: CharArray,
    baseUrl: String,
    trimmedEmail: String,
) {
    // The remote call and completeRemoteLogin use this copy, and the finally block zeroes both it
    // and the caller's array.
    val passwordCopy = password.copyOf()
    try {
            // A blank URL stops the flow before any network call, but the finally block still
            // runs.
            if (baseUrl.isBlank()) {
                authError = "Control service URL is not configured in this build."
            } else {
                when (val remote = withContext(Dispatchers.IO) {
                    signInWithEmailRemote(this@signInWithEmailFlow, baseUrl, trimmedEmail, passwordCopy)
                }) {
                    is RemoteLoginResult.Success -> {
                        wipePending2fa()
                        completeRemoteLogin(remote.account, remote.sessionToken, passwordCopy)
                    }
                    is RemoteLoginResult.SetupComplete -> {
                        // A setup result is not expected from a plain sign-in.
                        authError = "Unexpected setup response. Please sign in again."
                    }
                    is RemoteLoginResult.RequiresEmail2fa -> {
                        wipePending2fa()
                        // This needs its own copy because passwordCopy is zeroed in finally, and
                        // the code-entry step needs the password after this function returns.
                        pending2faPassword = passwordCopy.copyOf()
                        pending2fa =
                            SaleViewModel.PendingEmail2faChallenge(
                                challengeToken = remote.challengeToken,
                                maskedEmail = remote.maskedEmail,
                                email = trimmedEmail,
                            )
                        authInfo = "Enter the 6-digit verification code sent to ${remote.maskedEmail}."
                    }
                    is RemoteLoginResult.PasswordNotSet -> {
                        authError = remote.message
                    }
                    is RemoteLoginResult.PendingApproval -> {
                        // The email is saved in preferences and also set in view-model state, so
                        // it is kept beyond this view-model instance.
                        preferences.pendingSignupEmail = trimmedEmail
                        pendingSignupEmail = trimmedEmail
                        authError = remote.message
                    }
                    is RemoteLoginResult.Suspended -> authError = remote.message
                    is RemoteLoginResult.DeviceRejected -> authError = remote.message
                    is RemoteLoginResult.RateLimited -> authError = remote.message
                    is RemoteLoginResult.ServiceUnavailable -> authError = remote.message
                    is RemoteLoginResult.InvalidCredentials -> authError = remote.message
                    is RemoteLoginResult.NetworkError -> authError = "No connection. Connect to the internet to sign in."
                }
            }
    } finally {
            // This runs on every path, including exceptions and cancellation, so the busy
            // indicator is always turned off.
            authBusy = false
            password.fill('\u0000')
            passwordCopy.fill('\u0000')
    }
}
