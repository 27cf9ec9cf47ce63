package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.RemoteOtpSentResult

/**
 * Resend signup-verification code.
 */
internal fun resendSignupVerificationCodeCall(
    baseUrl: String,
    norm: String,
): RemoteOtpSentResult = MerchantAuthClient.resendSignupVerificationCode(baseUrl, norm)
