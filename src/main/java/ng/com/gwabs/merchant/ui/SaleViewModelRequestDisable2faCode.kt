/*
 * Asks the auth client for a disable-2fa code, passing the nullable token on unchanged, and
 * returns its result.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.RemoteOtpSentResult

internal suspend fun requestDisable2faCodeCall(
    baseUrl: String,
    token: String,
): RemoteOtpSentResult = MerchantAuthClient.requestDisable2faCode(baseUrl, token)
