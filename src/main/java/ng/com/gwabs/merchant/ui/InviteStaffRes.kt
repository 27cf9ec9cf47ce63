/*
 * Passes a staff invitation, with its role, optional password, custom permissions, allowed device
 * fingerprints and operator PIN settings, unchanged to MerchantOperationsClient.inviteStaff and
 * returns its WalletApiResult, leaving threading and error handling to the caller.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.InviteStaffOutcome
import ng.com.gwabs.merchant.tms.MerchantOperationsClient
import ng.com.gwabs.merchant.tms.WalletApiResult

suspend fun inviteStaffRes(
    baseUrl: String,
    token: String,
    fullName: String,
    email: String,
    phone: String,
    role: String,
    initialPassword: String?,
    customPermissions: Set<String>?,
    allowedDeviceFingerprints: Set<String>,
    enableOperatorLogin: Boolean,
    operatorPin: String?
): WalletApiResult<InviteStaffOutcome> =
    MerchantOperationsClient.inviteStaff(
        baseUrl,
        token,
        fullName,
        email,
        phone,
        role,
        initialPassword,
        customPermissions,
        allowedDeviceFingerprints,
        enableOperatorLogin,
        operatorPin
    )
