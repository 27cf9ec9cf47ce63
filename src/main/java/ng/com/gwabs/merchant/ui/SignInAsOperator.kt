/*
 * Signs an operator in remotely through MerchantAuthClient on the IO dispatcher, then either
 * completes the login on the view model or reports the result's message as an auth error. The PIN
 * is copied first, and whatever the outcome both arrays are zeroed and the busy flag is cleared.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.RemoteLoginResult

internal suspend fun signInAsOperator(
    viewModel: SaleViewModel,
    operatorPin: CharArray,
    baseUrl: String,
    cleanCode: String
) {
    // The network call and completeRemoteLogin get this copy, while the caller's array is still
    // zeroed in finally.
    val pinCopy = operatorPin.copyOf()
    try {
        when (val remote = withContext(Dispatchers.IO) {
            MerchantAuthClient.operatorLogin(
                baseUrl,
                cleanCode,
                pinCopy,
                viewModel.tmsLab.identity
            )
        }) {
            is RemoteLoginResult.Success -> {
                // Pending two-factor state is wiped before the session is completed with the
                // returned account, token and PIN copy.
                viewModel.wipePending2fa()
                viewModel.completeRemoteLogin(remote.account, remote.sessionToken, pinCopy)
            }
            is RemoteLoginResult.DeviceRejected -> viewModel.authError = remote.message
            is RemoteLoginResult.InvalidCredentials -> viewModel.authError = remote.message
            is RemoteLoginResult.RateLimited -> viewModel.authError = remote.message
            is RemoteLoginResult.Suspended -> viewModel.authError = remote.message
            is RemoteLoginResult.ServiceUnavailable -> viewModel.authError = remote.message
            is RemoteLoginResult.NetworkError -> viewModel.authError = remote.message
            else -> viewModel.authError = "Operator sign-in could not be completed. Contact your Business Owner."
        }
    } finally {
        // Both PIN buffers are cleared whatever the outcome.
        viewModel.authBusy = false
        operatorPin.fill('\u0000')
        pinCopy.fill('\u0000')
    }
}
