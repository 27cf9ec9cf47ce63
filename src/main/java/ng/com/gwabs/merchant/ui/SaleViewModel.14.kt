/*
 * Handles merchant email/password sign-in against the remote control service, including an
 * optional emailed six-digit code step. signInWithEmail and verifyEmail2fa each launch a coroutine
 * that calls SellerControlClient on the IO dispatcher, then map every RemoteLoginResult variant
 * onto UI state such as authError, authInfo and screen. Both paths end a successful login in
 * completeRemoteLogin, which caches the cashier, saves profile preferences, records the session,
 * bumps walletSessionGeneration and prepares the terminal. authBusy keeps two attempts from
 * overlapping. Between the password step and the code step, the password lives only as a private
 * copy in pending2faPassword.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.MerchantSessionVault
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.RemoteLoginResult
import ng.com.gwabs.merchant.tms.RemoteMerchantProfile

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Assigned only by completeRemoteLogin, from the token of a successful login.
     */
    private var remoteSessionToken: String? = null

    /**
     * Holds the password copied when the server asks for an email code, so verifyEmail2fa can pass
     * it on to completeRemoteLogin.
     */
    private var pending2faPassword: CharArray? = null

    /**
     * Rises by one on each completed login. Starting from 0, a second sign-in leaves it at 2.
     * Other code in the module can read it, but only this class writes it.
     */
    internal var walletSessionGeneration: Long = 0L
        private set

    private val preferences = MerchantPreferences(application)

    private val pendingWithdrawCoordinator = PendingWithdrawCoordinator(application)

    private suspend fun completeRemoteLogin(
        acc: RemoteMerchantProfile,
        sessionToken: String,
        passwordUsed: CharArray?,
    ) {
        // Runs on the IO dispatcher. passwordUsed is null when a code login had no stored password
        // copy.
        val cached: CashierAccount = withContext(Dispatchers.IO) {
            cacheRemoteCashier(acc, passwordUsed)
        }
        preferences.setLastMerchantEmail(acc.email)
        preferences.setLastMerchantEmail2faEnabled(acc.email2faEnabled)
        preferences.setMerchantAvatarBase64(acc.avatarBase64)
        preferences.setMerchantPhoneCached(acc.phone)
        merchantAvatarBase64 = acc.avatarBase64
        merchantPhoneCached = acc.phone
        preferences.saveAccountIdForEmail(acc.email, acc.id)
        pendingWithdrawCoordinator.onSignedIn(acc.email)
        syncPendingWithdrawState()
        preferences.setPendingSignupEmail("")
        pendingSignupEmail = null
        setupCodeSentEmail = null
        // From here the in-memory session fields are set before the vault save, the push stream
        // and terminal bootstrap, so those steps see a signed-in state.
        remoteSessionToken = sessionToken
        hasRemoteSession = true
        remoteSessionRole = acc.role
        remotePermissions = acc.permissions
        remotePermissionsLoaded = true
        remoteLoginMode = acc.loginMode
        // Rises on every login, including a repeat login by the same account.
        walletSessionGeneration += 1L
        email2faEnabled = acc.email2faEnabled
        MerchantSessionVault.save(getApplication<Application>(), sessionToken, acc)
        savedBiometricSessionAvailable = preferences.biometricUnlockEnabled
        quickLockActive = false
        quickLockError = null
        startPushStreamIfSignedIn(sessionToken)
        syncNdpaConsentAsync(acc.email, sessionToken)
        // Terminal bootstrap finishes before onAuthenticated, and its result chooses which banner
        // is shown.
        val managedReady = bootstrapManagedTerminal(sessionToken)
        onAuthenticated(cached, true)
        if (managedReady) {
            // If no internal terminal ID is known, an em dash stands in its place in the banner
            // text.
            statusBanner = "Terminal ready \u00b7 ${managedInternalTid ?: "\u2014"} (${managedConnectorLabel()})"
        } else if (!managedActivated) {
            // Remind the merchant to activate a terminal that the server already assigned.
            if (!acc.cradleTerminalId.isNullOrBlank() && !partnerActivated) {
                statusBanner = "Assigned Terminal ID ${acc.cradleTerminalId} is linked to your account. " +
                    "Complete activation in Device Setup."
            }
        }
    }

    /**
     * Takes ownership of password: every exit path wipes it, either right away or when the
     * launched job completes.
     */
    fun signInWithEmail(email: String, password: CharArray) {
        // A busy call returns without any message, but the password is still zeroed.
        if (authBusy || actionLoading != null) {
            password.fill('\u0000')
            return
        }
        // Locale.US keeps lowercasing the same on every device, whatever its locale.
        val trimmedEmail = email.trim().lowercase(Locale.US)
        if (trimmedEmail.isBlank() || password.isEmpty()) {
            password.fill('\u0000')
            authError = "Enter your email address and password."
            return
        }
        authBusy = true
        authError = null
        authInfo = null
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        viewModelScope.launch {
            try {
                when (val res = withContext(Dispatchers.IO) {
                    SellerControlClient.loginMerchant(baseUrl, trimmedEmail, password)
                }) {
                    is RemoteLoginResult.PasswordNotSet -> {
                        // The account has no password yet, so the email is remembered, also in
                        // preferences, and the user is sent to the set-password screen.
                        passwordResetEmail = trimmedEmail
                        pendingSignupEmail = trimmedEmail
                        setupCodeSentEmail = null
                        preferences.setPendingSignupEmail(trimmedEmail)
                        authError = null
                        authInfo = res.message
                        screen = Screen.SET_PASSWORD
                    }

                    is RemoteLoginResult.Success -> {
                        // password is still intact here, because the wipe runs only after the job
                        // ends.
                        completeRemoteLogin(res.account, res.sessionToken, password)
                    }

                    is RemoteLoginResult.RequiresEmail2fa -> {
                        pendingSignupEmail = null
                        setupCodeSentEmail = null
                        preferences.setPendingSignupEmail("")
                        wipePending2fa()
                        // The challenge keeps baseUrl and the normalised email, which
                        // verifyEmail2fa reuses.
                        pending2fa = PendingEmail2faChallenge(baseUrl, trimmedEmail, res.message)
                        // The caller's array is wiped when this job ends, so keep a copy for the 2FA step.
                        pending2faPassword = password.copyOf()
                        authInfo = "Enter the 6-digit code sent to your email."
                        authError = null
                    }

                    is RemoteLoginResult.SetupComplete -> {
                        // A login request is not expected to return SetupComplete, so it is
                        // treated as an error.
                        authError = "Unexpected setup response."
                    }

                    is RemoteLoginResult.RateLimited -> {
                        authError = res.message
                    }

                    is RemoteLoginResult.ServiceUnavailable -> {
                        authError = res.message
                    }

                    is RemoteLoginResult.Suspended -> {
                        authError = res.message
                    }

                    is RemoteLoginResult.DeviceRejected -> {
                        authError = res.message
                    }

                    is RemoteLoginResult.PendingApproval -> {
                        authError = res.message
                    }

                    is RemoteLoginResult.InvalidCredentials -> {
                        authError = res.message
                    }

                    is RemoteLoginResult.NetworkError -> {
                        authError = res.message
                    }
                }
            } finally {
                // Runs on success, on exceptions and on cancellation, so the form cannot stay
                // locked.
                authBusy = false
            }
        }.invokeOnCompletion {
            // invokeOnCompletion fires however the job ends, so the caller's array is zeroed even
            // if the coroutine is cancelled.
            password.fill('\u0000')
        }
    }

    fun cancelEmail2fa() {
        // Leaves the code screen and clears any messages shown for it.
        wipePending2fa()
        authError = null
        authInfo = null
    }

    fun verifyEmail2fa(otpCode: String) {
        // Without an active challenge there is nothing to verify, and the call does nothing.
        val currentChallenge = pending2fa ?: return
        val cleanOtp = otpCode.trim()
        // The code is checked after trimming, so " 123456 " passes and "12345" sets the error. A
        // busy call with a valid code returns without a message.
        if (authBusy || cleanOtp.length != 6) {
            if (cleanOtp.length != 6) authError = "Enter the 6-digit verification code."
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            authError = "Control service URL is missing in this build."
            return
        }

        authBusy = true
        authError = null
        authInfo = null
        viewModelScope.launch {
            try {
                when (val res = withContext(Dispatchers.IO) {
                    SellerControlClient.verifyEmailLogin(
                        baseUrl,
                        currentChallenge.email,
                        currentChallenge.twoFactorToken,
                        cleanOtp,
                    )
                }) {
                    is RemoteLoginResult.Success -> {
                        // A copy is taken before wipePending2fa, and the finally block below
                        // zeroes that copy once login handling ends.
                        val pwCopy = pending2faPassword?.copyOf()
                        wipePending2fa()
                        try {
                            completeRemoteLogin(res.account, res.sessionToken, pwCopy)
                        } finally {
                            pwCopy?.fill('\u0000')
                        }
                    }

                    is RemoteLoginResult.SetupComplete -> {
                        authError = "Unexpected setup response."
                    }

                    is RemoteLoginResult.RequiresEmail2fa -> {
                        // The challenge is kept, so the user can type a newer code.
                        authError = "Please enter the latest code."
                    }

                    is RemoteLoginResult.Suspended -> {
                        // Suspended, DeviceRejected, PendingApproval and PasswordNotSet drop the
                        // challenge, so the user must sign in again.
                        wipePending2fa()
                        authError = res.message
                    }

                    is RemoteLoginResult.DeviceRejected -> {
                        wipePending2fa()
                        authError = res.message
                    }

                    is RemoteLoginResult.PendingApproval -> {
                        wipePending2fa()
                        authError = res.message
                    }

                    is RemoteLoginResult.PasswordNotSet -> {
                        wipePending2fa()
                        authError = res.message
                    }

                    is RemoteLoginResult.RateLimited -> {
                        // Rate-limit, service, credential and network failures keep the challenge,
                        // so the same code step can be retried.
                        authError = res.message
                    }

                    is RemoteLoginResult.ServiceUnavailable -> {
                        authError = res.message
                    }

                    is RemoteLoginResult.InvalidCredentials -> {
                        authError = res.message
                    }

                    is RemoteLoginResult.NetworkError -> {
                        authError = res.message
                    }
                }
            } finally {
                authBusy = false
            }
        }
    }
}
