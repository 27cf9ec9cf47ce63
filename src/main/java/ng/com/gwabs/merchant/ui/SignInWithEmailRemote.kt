/*
 * Runs an email and password login through MerchantAuthClient, passing the device identity from
 * tmsLab, and returns the raw RemoteLoginResult.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.RemoteLoginResult

internal suspend fun signInWithEmailRemote(
    viewModel: SaleViewModel,
    baseUrl: String,
    trimmedEmail: String,
    passwordCopy: CharArray
): RemoteLoginResult = MerchantAuthClient.login(
    baseUrl,
    trimmedEmail,
    passwordCopy,
    viewModel.tmsLab.identity
)
