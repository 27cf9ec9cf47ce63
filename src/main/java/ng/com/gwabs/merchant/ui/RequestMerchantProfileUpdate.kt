/*
 * Forwards a profile update to MerchantOperationsClient with named arguments and returns its
 * WalletApiResult unchanged. The function does not switch dispatcher itself.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantOperationsClient
import ng.com.gwabs.merchant.tms.RemoteMerchantProfile
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun requestMerchantProfileUpdate(
    baseUrl: String,
    token: String,
    fullName: String,
    businessName: String?,
    phone: String,
    avatarBase64: String?,
): WalletApiResult<RemoteMerchantProfile> = MerchantOperationsClient.updateProfile(
    baseUrl,
    token,
    fullName = fullName,
    businessName = businessName,
    phone = phone,
    avatarBase64 = avatarBase64,
)
