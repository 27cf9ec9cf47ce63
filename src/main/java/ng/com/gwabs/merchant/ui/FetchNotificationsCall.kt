package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.GwabsPushClient
import ng.com.gwabs.merchant.tms.GwabsPushItem
import ng.com.gwabs.merchant.tms.WalletApiResult

/**
 * Fetches the merchant's push inbox. Delegates to
 * [GwabsPushClient.fetchNotifications].
 */
internal suspend fun fetchNotificationsCall(
    baseUrl: String,
    token: String,
): WalletApiResult<List<GwabsPushItem>> = GwabsPushClient.fetchNotifications(baseUrl, token)
