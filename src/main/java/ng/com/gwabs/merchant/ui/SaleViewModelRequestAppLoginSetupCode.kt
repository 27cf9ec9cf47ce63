/*
 * Asks the auth client to send an app-login setup code to the given mobile number and returns its
 * result.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.RemoteOtpSentResult

internal suspend fun requestAppLoginSetupCodeCall(
    baseUrl: String,
    mobile: String,
): RemoteOtpSentResult = MerchantAuthClient.requestSetupCode(baseUrl, mobile)
