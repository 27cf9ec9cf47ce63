/*
 * Marks a push notification read through GwabsPushClient and returns its Boolean outcome.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.GwabsPushClient

internal suspend fun markPushReadOk(baseUrl: String, token: String, notificationId: String): Boolean {
    return GwabsPushClient.markRead(baseUrl, token, notificationId)
}
