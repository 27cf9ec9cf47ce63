/*
 * Forwards a staff member update to MerchantOperationsClient.updateStaff with the same arguments in
 * the same order, as a non-suspending call that runs on the caller's thread.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantOperationsClient
import ng.com.gwabs.merchant.tms.StaffMemberItem
import ng.com.gwabs.merchant.tms.WalletApiResult

/**
 * The nullable operator fields are passed on as null unchanged, and this function adds no checks.
 */
internal fun staffUpdateRequest(
    baseUrl: String,
    token: String,
    memberId: String,
    role: String?,
    status: String?,
    customPermissions: Set<String>?,
    allowedDeviceFingerprints: Set<String>?,
    operatorLoginEnabled: Boolean?,
    newOperatorPin: String?,
    regenerateOperatorCode: Boolean,
): WalletApiResult<StaffMemberItem> = MerchantOperationsClient.updateStaff(
    baseUrl,
    token,
    memberId,
    role,
    status,
    customPermissions,
    allowedDeviceFingerprints,
    operatorLoginEnabled,
    newOperatorPin,
    regenerateOperatorCode,
)
