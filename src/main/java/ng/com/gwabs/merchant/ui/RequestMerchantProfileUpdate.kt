/*
 * Forwards a profile update to MerchantSprint2Client with named arguments and returns its
 * WalletApiResult unchanged. The function does not switch dispatcher itself.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantSprint2Client
import ng.com.gwabs.merchant.tms.RemoteMerchantProfile
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun requestMerchantProfileUpdate(
    baseUrl: String,
    token: String,
    fullName: String,
    businessName: String?,
    phone: String,
    avatarBase64: String?,
): WalletApiResult<RemoteMerchantProfile> = MerchantSprint2Client.updateProfile(
    baseUrl,
    token,
    fullName = fullName,
    businessName = businessName,
    phone = phone,
    avatarBase64 = avatarBase64,
)
