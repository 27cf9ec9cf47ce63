/*
 * Finishes first-time password setup for a merchant account. It runs the remote setup call on the
 * IO dispatcher and maps each RemoteLoginResult onto the SaleViewModel. SetupComplete and Success
 * are handled the same way: the account email and its 2FA flag are saved to preferences, any
 * remote session is cleared, and onSuccess runs. Every other result only sets authError. The
 * finally block clears authBusy and wipes both password arrays whatever the outcome.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ng.com.gwabs.merchant.tms.RemoteLoginResult

suspend fun completeAppLoginSetup(
    model: SaleViewModel,
    newPassword: CharArray,
    onSuccess: () -> Unit,
    baseUrl: String,
    norm: String,
    cleanOtp: String,
    enable2fa: Boolean,
) {
    // The remote call gets its own copy, and both arrays are zeroed in finally, so the caller's
    // array holds nothing usable once this returns.
    val passwordCopy = newPassword.copyOf()
    try {
        when (val res = withContext(Dispatchers.IO) {
            model.CompleteAppLoginSetupRemote(
                baseUrl = baseUrl,
                norm = norm,
                cleanOtp = cleanOtp,
                copy = passwordCopy,
                enable2fa = enable2fa,
            )
        }) {
            is RemoteLoginResult.SetupComplete -> {
                model.preferences.lastMerchantEmail = res.account.email
                model.preferences.lastMerchantEmail2faEnabled = res.account.email2faEnabled
                // The token, session flag and role are all dropped even on Success, so no session
                // survives setup and the user must sign in again with the new password.
                model.setupCodeSentEmail = null
                model.remoteSessionToken = null
                model.hasRemoteSession = false
                model.remoteSessionRole = null
                model.authInfo = "Password saved for ${res.account.email}. Sign in with your new password."
                onSuccess()
            }
            is RemoteLoginResult.Success -> {
                model.preferences.lastMerchantEmail = res.account.email
                model.preferences.lastMerchantEmail2faEnabled = res.account.email2faEnabled
                model.setupCodeSentEmail = null
                model.remoteSessionToken = null
                model.hasRemoteSession = false
                model.remoteSessionRole = null
                model.authInfo = "Password saved for ${res.account.email}. Sign in with your new password."
                onSuccess()
            }
            is RemoteLoginResult.RateLimited -> model.authError = res.message
            is RemoteLoginResult.ServiceUnavailable -> model.authError = res.message
            is RemoteLoginResult.InvalidCredentials -> model.authError = res.message
            is RemoteLoginResult.Suspended -> model.authError = res.message
            is RemoteLoginResult.DeviceRejected -> model.authError = res.message
            is RemoteLoginResult.PendingApproval -> model.authError = res.message
            is RemoteLoginResult.PasswordNotSet -> model.authError = res.message
            is RemoteLoginResult.RequiresEmail2fa -> model.authError = "Unexpected 2FA challenge."
            is RemoteLoginResult.NetworkError -> model.authError = res.message
        }
    } finally {
        model.authBusy = false
        newPassword.fill('\u0000')
        passwordCopy.fill('\u0000')
    }
}
