/*
 * Completes remote app login setup by sending the email, OTP, password and 2FA choice, together
 * with the lab identity, to the auth client.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.RemoteLoginResult

/**
 * The password is passed as the caller's CharArray and is not cleared here.
 */
suspend fun SaleViewModel.CompleteAppLoginSetupRemote(
    baseUrl: String,
    norm: String,
    cleanOtp: String,
    copy: CharArray,
    enable2fa: Boolean,
): RemoteLoginResult = MerchantAuthClient.completeSetup(
    baseUrl = baseUrl,
    email = norm,
    otpCode = cleanOtp,
    newPassword = copy,
    email2faEnabled = enable2fa,
    identity = tmsLab.identity
)
