/*
 * Refreshes the license, reports a device heartbeat to SoftPosEngine, and copies the outcome into
 * SaleViewModel state.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.DeviceHeartbeatReport
import ng.com.gwabs.softpos.sdk.SoftPosEngine

internal suspend fun SaleViewModel.runSendHeartbeat(
    host: MerchantApp,
    tid: String?,
    mName: String?,
    op: CashierAccount?,
) {
    host.refreshLicenseNow()
    // Any exception from sendHeartbeat is counted as not accepted.
    val accepted = runCatching {
        SoftPosEngine.sendHeartbeat(
            DeviceHeartbeatReport(
                terminalId = tid,
                merchantName = mName,
                operatorId = op?.id,
                operatorName = op?.name,
                appVersion = "0.2.11-sandbox",
            ),
        )
    }.getOrDefault(false)
    licenseRefresh = host.lastLicenseRefresh
    lastHeartbeatAccepted = accepted
    // Screen-capture permission is recomputed only after the license and heartbeat fields are
    // updated. licenseCheckTick then changes on every run.
    allowScreenCapture = computeAllowScreenCapture()
    licenseCheckTick++
}
