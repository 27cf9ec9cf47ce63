/*
 * Forwards a transaction PIN change to MerchantWalletClient.setTransactionPin with the new PIN,
 * current PIN and current password, and returns its WalletApiResult unchanged.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantPinStatusItem
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun setMerchantTransactionPinRes(
    baseUrl: String,
    token: String,
    cleanNewPin: String,
    currentPin: String?,
    currentPassword: String?
): WalletApiResult<MerchantPinStatusItem> =
    MerchantWalletClient.setTransactionPin(
        baseUrl,
        token,
        cleanNewPin,
        currentPin,
        currentPassword
    )
