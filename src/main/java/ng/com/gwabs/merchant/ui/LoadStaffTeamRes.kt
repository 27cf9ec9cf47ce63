/*
 * Fetches the staff team list through MerchantOperationsClient.listTeam and returns its
 * WalletApiResult as it is.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantOperationsClient
import ng.com.gwabs.merchant.tms.StaffMemberItem
import ng.com.gwabs.merchant.tms.WalletApiResult

suspend fun loadStaffTeamRes(baseUrl: String, token: String): WalletApiResult<List<StaffMemberItem>> =
    MerchantOperationsClient.listTeam(baseUrl, token)
