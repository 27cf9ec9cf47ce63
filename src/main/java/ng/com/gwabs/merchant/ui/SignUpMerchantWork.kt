/*
 * Submits a merchant signup over the network on the IO dispatcher and turns the result into state
 * on the model. A submitted signup either asks for email verification or records the email as
 * pending admin approval, then reports the email through the callback. A rejection or network
 * error becomes an auth error message. The finally block always clears the busy flag and
 * zero-fills both the caller's password array and the private copy.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.RemoteSignupResult

internal suspend fun signUpMerchantWork(
    password: CharArray,
    model: SaleViewModel,
    onSubmitted: (String) -> Unit,
    baseUrl: String,
    fullName: String,
    businessName: String,
    email: String,
    phone: String,
    bvn: String?,
    nin: String?,
    rcNumber: String?,
    businessAddress: String?,
    businessCategory: String?,
) {
    // The IO call gets its own copy of the password, so the caller's array and the copy are each
    // wiped separately in finally.
    val pwSnapshot = password.copyOf()
    try {
        when (
            val signup =
                withContext(Dispatchers.IO) {
                    model.signUpRemoteResult(
                        baseUrl = baseUrl,
                        fullName = fullName,
                        businessName = businessName,
                        email = email,
                        phone = phone,
                        copy = pwSnapshot,
                        bvn = bvn,
                        nin = nin,
                        rcNumber = rcNumber,
                        businessAddress = businessAddress,
                        businessCategory = businessCategory,
                    )
                }
        ) {
            is RemoteSignupResult.Submitted -> {
                val submittedEmail = signup.account.email
                // When the email is unverified, only the flag and the prompt are set; the pending
                // email is saved to preferences and the model only in the verified branch.
                if (!signup.account.emailVerified) {
                    model.pendingSignupNeedsEmailVerification = true
                    model.authInfo =
                        "Enter the 6-digit verification code sent to $submittedEmail to verify your email."
                } else {
                    model.pendingSignupNeedsEmailVerification = false
                    model.preferences.pendingSignupEmail = submittedEmail
                    model.pendingSignupEmail = submittedEmail
                    model.authInfo =
                        "Signup submitted for ${signup.account.businessName}. " +
                            "Admin will provision your Cradle TID and approve access."
                }
                // This runs in both Submitted branches with the submitted email, and never for
                // Rejected or NetworkError.
                onSubmitted(submittedEmail)
            }
            is RemoteSignupResult.Rejected -> model.authError = signup.message
            is RemoteSignupResult.NetworkError -> model.authError = signup.message
        }
    } finally {
        // This also runs when signUpRemoteResult throws or the coroutine is cancelled, so the busy flag
        // is cleared and both password buffers are wiped on every exit path.
        model.authBusy = false
        password.fill(0.toChar())
        pwSnapshot.fill(0.toChar())
    }
}
