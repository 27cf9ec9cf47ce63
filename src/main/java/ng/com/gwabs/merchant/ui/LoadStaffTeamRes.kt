package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantSprint2Client
import ng.com.gwabs.merchant.tms.StaffMemberItem
import ng.com.gwabs.merchant.tms.WalletApiResult

suspend fun loadStaffTeamRes(baseUrl: String, token: String): WalletApiResult<List<StaffMemberItem>> =
    MerchantSprint2Client.listTeam(baseUrl, token)
