/*
 * Drives the merchant sign-up and operator sign-in screens by sending email verification, code
 * resend, signup status and operator credential checks to the licensing control service. Every
 * public method follows the same order: normalise input, refuse when a request is already running
 * or the input is blank, read the base URL from merchantLicenseConfig, then set authBusy and clear
 * authError and authInfo. Each then launches a coroutine that makes the remote call on
 * Dispatchers.IO. Results come back as a success message in authInfo or a failure message in
 * authError, and some also update pendingSignupEmail and MerchantPreferences.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.RemoteOtpSentResult
import ng.com.gwabs.merchant.tms.RemoteSignupResult
import ng.com.gwabs.merchant.tms.RemoteStatusResult

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /** Local persistence for pending-signup and last-used merchant email. */
    private val preferences: MerchantPreferences

    fun verifySignupEmail(
        email: String,
        otpCode: String,
        onVerified: () -> Unit,
    ) {
        val cleanEmail = email.trim().lowercase(java.util.Locale.US)
        // authBusy acts as a single-flight guard, so a second tap while a request is running is
        // dropped silently with no error shown.
        if (authBusy || cleanEmail.isBlank()) return
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        // Without a base URL no request can be built, so the user gets an error and authBusy is
        // never set.
        if (base.isBlank()) {
            authError = "Control service URL is missing in this build."
            return
        }
        authBusy = true
        authError = null
        authInfo  = null
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    verifySignupEmailRemote(base, cleanEmail, otpCode)
                }
                when (result) {
                    is RemoteSignupResult.Submitted -> {
                        val submittedEmail = result.account.email.ifBlank { cleanEmail }
                        pendingSignupNeedsEmailVerification = false
                        // Persisting before updating in-memory state means the pending email
                        // survives a process restart even if the UI never observes the change.
                        preferences.setPendingSignupEmail(submittedEmail)
                        pendingSignupEmail = submittedEmail
                        authInfo = "Email verified for $submittedEmail. Admin can now provision your Cradle TID and approve access."
                        // onVerified runs on the main coroutine, after state and preferences are
                        // updated, so the callback sees the new pendingSignupEmail.
                        onVerified()
                    }
                    is RemoteSignupResult.Rejected      -> authError = result.message
                    is RemoteSignupResult.NetworkError  -> authError = result.message
                }
            } finally {
                // The finally block releases the busy flag even when the remote call throws or the
                // coroutine is cancelled, so later actions are not locked out.
                authBusy  = false
            }
        }
    }

    fun resendSignupVerificationCode(email: String) {
        val cleanEmail = email.trim().lowercase(java.util.Locale.US)
        if (authBusy || cleanEmail.isBlank()) return
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        if (base.isBlank()) {
            authError = "Control service URL is missing in this build."
            return
        }
        authBusy = true
        authError = null
        authInfo  = null
        viewModelScope.launch {
            try {
                // Sent, RateLimited, Error and NetworkError are all handled, and only Sent
                // produces an info message with the masked address.
                when (val result = withContext(Dispatchers.IO) { resendSignupVerificationRemote(base, cleanEmail) }) {
                    is RemoteOtpSentResult.Sent       -> authInfo  = "A new verification code was sent to ${result.maskedEmail}."
                    is RemoteOtpSentResult.RateLimited -> authError = result.message
                    is RemoteOtpSentResult.Error       -> authError = result.message
                    is RemoteOtpSentResult.NetworkError -> authError = result.message
                }
            } finally {
                authBusy  = false
            }
        }
    }

    fun checkPendingSignupStatus(email: String) {
        val cleanEmail = email.trim().lowercase(java.util.Locale.US)
        if (authBusy || cleanEmail.isBlank()) return
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        if (base.isBlank()) {
            authError = "Control service URL is missing in this build."
            return
        }
        authBusy = true
        authError = null
        authInfo  = null
        viewModelScope.launch {
            try {
                when (val result = withContext(Dispatchers.IO) { checkPendingSignupRemote(base, cleanEmail) }) {
                    is RemoteStatusResult.Found -> {
                        // Status is compared as exact strings, so any value other than "ACTIVE" or
                        // "SUSPENDED", including unknown ones, is reported as still awaiting
                        // approval.
                        when (result.status) {
                            "ACTIVE" -> {
                                // Activation ends the pending state: the stored pending email is
                                // overwritten, the in-memory one dropped, and the email remembered
                                // for the sign-in form.
                                preferences.setPendingSignupEmail("")
                                pendingSignupEmail = null
                                preferences.setLastMerchantEmail(cleanEmail)
                                authInfo = if (result.hasPassword) {
                                    "Your merchant account is active! Sign in with your email and password."
                                } else {
                                    // Active but no password yet
                                    "Your account is active, but an administrator must set your password first."
                                }
                            }
                            "SUSPENDED" -> authError = "This merchant account is suspended. Contact Kestrel Support."
                            else        -> authInfo  = "Still awaiting approval from the Kestrel Admin Console."
                        }
                    }
                    is RemoteStatusResult.Error -> authError = result.message
                }
            } finally {
                authBusy  = false
            }
        }
    }

    fun signInAsOperator(operatorCode: String, operatorPin: CharArray) {
        // Every early return zeroes the PIN array so the digits do not stay in memory after being
        // rejected.
        if (authBusy || actionLoading != null) { operatorPin.fill('\u0000'); return }
        val cleanCode = operatorCode.trim().uppercase(java.util.Locale.US)
        // Example: code " op-12 " becomes "OP-12" (length 5, accepted), while PIN "12a4" fails the
        // digit check and "123" fails the 4..6 size range.
        if (cleanCode.length < 4 || operatorPin.size !in 4..6 || !operatorPin.all { it.isDigit() }) {
            operatorPin.fill('\u0000')
            authError = "Enter your Operator Login Code (e.g. OP-XXXXXX) and 4–6 digit Operator PIN."
            return
        }
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        if (base.isBlank()) {
            operatorPin.fill('\u0000')
            authError = "Control server URL is not configured."
            return
        }
        authBusy = true
        authError = null
        authInfo  = null
        viewModelScope.launch {
            // The PIN array and this view model go to runOperatorSignIn inside the coroutine, and
            // no finally block here resets authBusy.
            runOperatorSignIn(operatorPin, this@SaleViewModel, base, cleanCode)
        }
    }
}
