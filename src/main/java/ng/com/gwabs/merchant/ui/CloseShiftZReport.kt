/*
 * Sends a cashier's shift close-out totals and handover note to the remote merchant service and
 * returns its wallet API result unchanged.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantOperationsClient
import ng.com.gwabs.merchant.tms.ShiftHandoverItem
import ng.com.gwabs.merchant.tms.WalletApiResult

/**
 * The two timestamps arrive in milliseconds and are truncated to whole seconds by integer
 * division, so 5_999 ms becomes 5 s. Counts and Minor amounts are passed through as given, with no
 * checks on sign or totals.
 */
suspend fun closeShiftZReport(
    baseUrl: String,
    token: String,
    cashierName: String,
    terminalId: String,
    startedAtMs: Long,
    closedAtMs: Long,
    approvedCount: Int,
    declinedCount: Int,
    cardVolumeMinor: Long,
    transferVolumeMinor: Long,
    estimatedFeesMinor: Long,
    netExpectedMinor: Long,
    declaredCashDropMinor: Long,
    handoverNote: String,
): WalletApiResult<ShiftHandoverItem> =
    MerchantOperationsClient.closeShiftRemote(
        baseUrl = baseUrl,
        token = token,
        cashierName = cashierName,
        terminalId = terminalId,
        startedAtEpochSeconds = startedAtMs / 1000L,
        closedAtEpochSeconds = closedAtMs / 1000L,
        approvedCount = approvedCount,
        declinedCount = declinedCount,
        cardVolumeMinor = cardVolumeMinor,
        transferVolumeMinor = transferVolumeMinor,
        estimatedFeesMinor = estimatedFeesMinor,
        netExpectedMinor = netExpectedMinor,
        declaredCashDropMinor = declaredCashDropMinor,
        handoverNote = handoverNote,
    )
