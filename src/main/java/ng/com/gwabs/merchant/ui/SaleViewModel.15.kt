/*
 * Runs the owner-login and sign-up flows against a remote control service whose base URL comes
 * from merchantLicenseConfig. Each public call checks its inputs and that URL, sets authBusy, runs
 * the network request on Dispatchers.IO inside viewModelScope, then maps the sealed result into
 * authInfo, authError or a caller callback, and clears authBusy in a finally block.
 * remoteSessionToken is written by the setup and settings-change flows and read by the disable-2FA
 * and settings-change flows. Password CharArrays passed in are zero-filled on every exit path,
 * including early returns.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.tms.RemoteOtpSentResult

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the session token from the last successful setup or settings change.
     * requestDisable2faCode and updateOwnLoginDetails refuse to run when it is null or blank.
     */
    var remoteSessionToken: String? = null
        private set

    /** Re-sends the email 2FA code for the pending challenge. */
    fun resendEmail2fa() {
        // There is nothing to resend without a pending challenge, so the call returns silently in
        // that case and also while another auth request is running.
        val challenge = pending2fa ?: return
        if (authBusy) return
        // A null config and a missing URL both become an empty string, so one isBlank check covers
        // both cases.
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            authError = "Control service URL is missing in this build."
            return
        }
        // Setting busy before the launch and clearing it in finally keeps a thrown network error
        // from leaving the UI locked. Clearing the messages stops stale text from showing.
        authBusy = true
        authError = null
        authInfo = null
        viewModelScope.launch {
            try {
                // The request runs on the IO dispatcher and the when block assigns state after
                // returning to the scope's dispatcher. Every non-Sent variant carries a message
                // that is shown as the error.
                when (val result = withContext(Dispatchers.IO) { resendEmail2faCode(baseUrl, challenge) }) {
                    is RemoteOtpSentResult.Sent -> {
                        authInfo = "Sent a fresh 6-digit code to ${result.maskedEmail}."
                    }
                    is RemoteOtpSentResult.RateLimited -> authError = result.message
                    is RemoteOtpSentResult.Error -> authError = result.message
                    is RemoteOtpSentResult.NetworkError -> authError = result.message
                }
            } finally {
                authBusy = false
            }
        }
    }

    /** Asks the control service to email a 6-digit setup code. */
    fun requestAppLoginSetupCode(email: String) {
        val normalizedEmail = email.trim().lowercase(Locale.US)
        if (authBusy || normalizedEmail.isBlank() || !normalizedEmail.contains('@')) {
            // Only a missing '@' sets a message, and a blank email also has none, so it gets the
            // same text. A busy state with a valid email returns without any message.
            if (!normalizedEmail.contains('@')) authError = "Enter a valid email address."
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
                when (val result = withContext(Dispatchers.IO) {
                    requestSetupCodeEmail(baseUrl, normalizedEmail)
                }) {
                    is RemoteOtpSentResult.Sent -> {
                        // Records which address received the code. A successful
                        // completeAppLoginSetup clears it again.
                        setupCodeSentEmail = normalizedEmail
                        // The wording does not confirm that an account exists for the address.
                        authInfo = "If an active merchant account exists for ${result.maskedEmail}, a 6-digit setup code has been emailed."
                    }
                    is RemoteOtpSentResult.RateLimited -> authError = result.message
                    is RemoteOtpSentResult.Error -> authError = result.message
                    is RemoteOtpSentResult.NetworkError -> authError = result.message
                }
            } finally {
                authBusy = false
            }
        }
    }

    /** Completes the password setup/reset using an emailed setup code. */
    fun completeAppLoginSetup(
        email: String,
        otpCode: String,
        newPassword: CharArray,
        enable2fa: Boolean,
        onSuccess: () -> Unit,
    ) {
        val normalizedEmail = email.trim().lowercase(Locale.US)
        val cleanOtp = otpCode.trim()
        // The when below reports the first failed rule. For example, email "a@b", code "12345" and
        // a 10-character password produce the 6-digit code message.
        if (authBusy || normalizedEmail.isBlank() || cleanOtp.length != 6 || newPassword.size < 8) {
            // The caller hands over the array, so it is wiped before the early return.
            newPassword.fill('\u0000')
            authError = when {
                normalizedEmail.isBlank() -> "Enter your email address."
                cleanOtp.length != 6 -> "Enter the 6-digit email verification code."
                else -> "New password must be at least 8 characters."
            }
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            newPassword.fill('\u0000')
            authError = "Control service URL is missing in this build."
            return
        }
        authBusy = true
        authError = null
        authInfo = null
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    performAppLoginSetup(
                        baseUrl = baseUrl,
                        email = normalizedEmail,
                        otpCode = cleanOtp,
                        newPassword = newPassword,
                        enable2fa = enable2fa,
                    )
                }
                // On success the returned token becomes the session and the pending challenge and
                // setup email are dropped, so later calls treat the user as a signed-in owner.
                // onSuccess runs only after that state is set.
                if (result.ok) {
                    remoteSessionToken = result.remoteToken
                    ownerEmail = normalizedEmail
                    setupCodeSentEmail = null
                    pending2fa = null
                    authError = null
                    authInfo = "Owner login was changed. Email 2FA is now ${if (enable2fa) "ON" else "OFF"}."
                    onSuccess()
                } else {
                    authError = result.message
                }
            } finally {
                // The typed password must not stay in memory.
                newPassword.fill('\u0000')
                authBusy = false
            }
        }.invokeOnCompletion { newPassword.fill('\u0000') }
    }

    /** Requests an email code before turning off Email 2FA. */
    fun requestDisable2faCode(onResult: (Boolean, String) -> Unit) {
        // The token is read once into a local, so the IO call uses the value present when the
        // request was made.
        val token = remoteSessionToken
        if (token.isNullOrBlank()) {
            onResult(false, "Sign in online before turning off Email 2FA.")
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            onResult(false, "Control service URL is missing in this build.")
            return
        }
        // Neither authError nor authInfo is touched here. The early exits and the service reply
        // are reported only through onResult.
        authBusy = true
        viewModelScope.launch {
            try {
                when (val result = withContext(Dispatchers.IO) {
                    requestDisable2faEmailChallenge(baseUrl, token)
                }) {
                    is RemoteOwnerLoginResult.Ok -> onResult(true, result.message)
                    is RemoteOwnerLoginResult.Failed -> onResult(false, result.message)
                }
            } finally {
                authBusy = false
            }
        }
    }

    /** Signed-in owner only; an operator PIN session must use the emailed setup code instead. */
    fun updateOwnLoginDetails(
        currentPassword: CharArray?,
        newPassword: CharArray?,
        enable2fa: Boolean,
        otpCode: String? = null,
        onResult: (Boolean, String) -> Unit,
    ) {
        // Without a session token the caller is sent to the email-code flow. Both arrays are wiped
        // before this and every other early return.
        val token = remoteSessionToken
        if (token.isNullOrBlank()) {
            currentPassword?.fill('\u0000')
            newPassword?.fill('\u0000')
            onResult(false, "Use \"Set / Reset via Email Code\" below when signed in with an operator PIN.")
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            currentPassword?.fill('\u0000')
            newPassword?.fill('\u0000')
            onResult(false, "Control service URL is missing in this build.")
            return
        }
        authBusy = true
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // otpCode may be null and is passed through unchanged, as are the nullable
                    // password arrays.
                    completeOwnerSettingsChange(
                        baseUrl = baseUrl,
                        token = token,
                        otpCode = otpCode,
                        currentPassword = currentPassword,
                        newPassword = newPassword,
                        enable2fa = enable2fa,
                    )
                }
                if (result.ok) {
                    remoteSessionToken = result.remoteToken
                    // A response without an owner email keeps the previously known one.
                    ownerEmail = result.ownerEmail ?: ownerEmail
                }
                // The callback fires for both outcomes, after the token and email have been
                // updated.
                onResult(result.ok, result.message)
            } finally {
                // The ?. calls skip an array that was never supplied.
                currentPassword?.fill('\u0000')
                newPassword?.fill('\u0000')
                authBusy = false
            }
        }
    }

    /**
     * Submits a merchant sign-up request to the control service.
     * [password] is wiped once the request completes.
     */
    fun signUpMerchant(
        fullName: String,
        businessName: String,
        email: String,
        phone: String,
        password: CharArray,
        bvn: String? = null,
        nin: String? = null,
        rcNumber: String? = null,
        businessAddress: String? = null,
        businessCategory: String? = null,
        onSubmitted: (String) -> Unit,
    ) {
        // A busy state returns without a message but still wipes the password.
        if (authBusy) { password.fill('\u0000'); return }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            password.fill('\u0000')
            authError = "Control service URL is missing in this build."
            return
        }
        authBusy = true
        authError = null
        authInfo = null
        viewModelScope.launch {
            try {
                when (val result = withContext(Dispatchers.IO) {
                    submitMerchantSignup(
                        baseUrl, fullName, businessName, email, phone, password,
                        bvn = bvn, nin = nin, rcNumber = rcNumber,
                        businessAddress = businessAddress, businessCategory = businessCategory,
                    )
                }) {
                    is SignupResult.Submitted -> {
                        // authError was already cleared before the launch, so success only hands
                        // the service's message to onSubmitted.
                        authInfo = null
                        onSubmitted(result.message)
                    }
                    is SignupResult.Failed -> authError = result.message
                }
            } finally {
                // The password is wiped here and again in invokeOnCompletion. The completion
                // handler still runs if the coroutine is cancelled before its body starts, and in
                // that case this finally block never runs.
                password.fill('\u0000')
                authBusy = false
            }
        }.invokeOnCompletion { password.fill('\u0000') }
    }

}
