package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.RemoteOtpSentResult

/** Resend the 2FA code for the current challenge. */
internal fun resendEmail2faCall(baseUrl: String, currentChallenge: SaleViewModel.PendingEmail2faChallenge): RemoteOtpSentResult =
    MerchantAuthClient.resendEmail2fa(baseUrl, currentChallenge.challengeToken)
