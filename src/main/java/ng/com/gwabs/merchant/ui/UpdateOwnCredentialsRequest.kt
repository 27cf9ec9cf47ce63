/*
 * Sends the current and new credentials, the 2FA enable flag and an OTP code to
 * MerchantAuthClient, returning its credentials result directly.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.RemoteCredentialsResult

internal suspend fun updateOwnCredentialsRequest(
    base: String,
    bearer: String,
    curCopy: CharArray?,
    newCopy: CharArray?,
    enable2fa: Boolean,
    otpCode: String?,
): RemoteCredentialsResult =
    MerchantAuthClient.updateOwnCredentials(
        base,
        bearer,
        curCopy,
        newCopy,
        enable2fa,
        otpCode,
    )
