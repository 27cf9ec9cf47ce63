/*
 * Sends a change to the signed-in account's password and email 2FA setting on the IO dispatcher,
 * then applies the server's answer to the view model. On success it stores the returned 2FA flag
 * and role, and saves the new password only when one was given. It then either keeps the session
 * or drops it along with all wallet state, as the shared policy decides. Every exit, including
 * exceptions, clears the busy flag and zero-fills both the caller's arrays and the local copies.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.RemoteCredentialsResult

/** Updates the signed-in account's login password and email 2FA setting. */
internal suspend fun SaleViewModel.runUpdateOwnLoginDetails(
    currentPassword: CharArray?,
    newPassword: CharArray?,
    baseUrl: String,
    token: String,
    enable2fa: Boolean,
    otpCode: String?,
    onResult: (ok: Boolean, message: String) -> Unit,
) {
    // The request works on its own copies, and the finally block wipes both the copies and the
    // caller's originals.
    val cur = currentPassword?.copyOf()
    val next = newPassword?.copyOf()
    try {
        val res =
            withContext(Dispatchers.IO) {
                updateOwnCredentialsRequest(baseUrl, token, cur, next, enable2fa, otpCode)
            }
        when (res) {
            is RemoteCredentialsResult.Updated -> {
                val before = email2faEnabled
                // A null or empty new password means no password change, so a request that only
                // toggles 2FA skips the save step below.
                val passwordChanged = next?.isNotEmpty() == true
                // Compared against the value held before this update, so resending an unchanged
                // setting gives false.
                val twoFactorChanged = res.account.email2faEnabled != before
                email2faEnabled = res.account.email2faEnabled
                remoteSessionRole = res.account.role
                preferences.lastMerchantEmail2faEnabled = res.account.email2faEnabled
                if (passwordChanged) {
                    // Gets the local copy, which stays readable here and is only wiped later in
                    // finally.
                    withContext(Dispatchers.IO) { cacheUpdatedAccount(res, next) }
                }
                val base =
                    if (res.account.email2faEnabled) {
                        "Saved! Email 2FA is enabled for ${res.account.email}."
                    } else {
                        "Saved! Email 2FA is disabled for ${res.account.email}."
                    }
                if (SaleViewModel.shouldClearRemoteSessionOnCredentialUpdate(
                        passwordChanged,
                        twoFactorChanged,
                    )
                ) {
                    // Drop the remote session and all wallet state tied to it.
                    remoteSessionToken = null
                    hasRemoteSession = false
                    remoteSessionRole = null
                    // Bumping the generation makes wallet requests started under the old session
                    // ignore their results, as the sweep-config runner does when it compares gen.
                    walletSessionGeneration += 1L
                    walletSnapshot = null
                    seenTransferLedgerIds.clear()
                    walletLedgerSeeded = false
                    walletDisputes = emptyList()
                    walletRequery = null
                    walletVerifiedBank = null
                    merchantDevices = emptyList()
                    merchantDevicesLoaded = false
                    val signOutMsg = "$base Sign in again with your updated credentials."
                    statusBanner = signOutMsg
                    onResult(true, signOutMsg)
                } else {
                    statusBanner = base
                    onResult(true, base)
                }
            }
            is RemoteCredentialsResult.Unauthorized -> {
                // Unauthorized drops the session but leaves wallet state and the banner as they
                // are.
                remoteSessionToken = null
                hasRemoteSession = false
                remoteSessionRole = null
                onResult(false, res.message)
            }
            is RemoteCredentialsResult.Error -> onResult(false, res.message)
            is RemoteCredentialsResult.NetworkError -> onResult(false, res.message)
        }
    } finally {
        // Also runs on cancellation or an exception from the request, so the busy flag never stays
        // set.
        authBusy = false
        currentPassword?.fill('\u0000')
        newPassword?.fill('\u0000')
        cur?.fill('\u0000')
        next?.fill('\u0000')
    }
}
