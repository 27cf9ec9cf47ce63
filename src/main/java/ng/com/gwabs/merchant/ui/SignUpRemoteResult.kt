/*
 * Passes the signup fields to MerchantAuthClient.signup, adds the view model's tmsLab identity,
 * and returns the result unchanged.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.RemoteSignupResult

suspend fun SaleViewModel.signUpRemoteResult(
    baseUrl: String,
    fullName: String,
    businessName: String,
    email: String,
    phone: String,
    copy: CharArray,
    bvn: String?,
    nin: String?,
    rcNumber: String?,
    businessAddress: String?,
    businessCategory: String?,
): RemoteSignupResult {
    // The password array is passed as it is, without copying or wiping, so the caller must clear
    // it afterwards.
    return MerchantAuthClient.signup(
        baseUrl = baseUrl,
        fullName = fullName,
        businessName = businessName,
        email = email,
        phone = phone,
        password = copy,
        identity = tmsLab.identity,
        bvn = bvn,
        nin = nin,
        rcNumber = rcNumber,
        businessAddress = businessAddress,
        businessCategory = businessCategory,
    )
}
