/*
 * Forwards a sub-account sweep and services update to MerchantWalletClient.updateSubAccountConfig
 * unchanged, as a non-suspending call that runs on the caller's thread.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantSubAccountItem
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

internal fun subAccountConfigRequest(
    baseUrl: String,
    token: String,
    subAccountId: String,
    sweepMode: String?,
    sweepThresholdMinor: Long?,
    enabledServices: Set<String>?,
    deviceTransactionPin: String?,
): WalletApiResult<MerchantSubAccountItem> = MerchantWalletClient.updateSubAccountConfig(
    baseUrl,
    token,
    subAccountId,
    sweepMode,
    sweepThresholdMinor,
    enabledServices,
    deviceTransactionPin,
)
