/*
 * Confirms a pending COT through the adapter with retries and returns that result unchanged. On
 * success with a sale reference, it also marks the sale confirmed and ignores any failure of that
 * marking.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter

/**
 * Confirms [cot] via [adapter]; on [Result.isSuccess], marks [targetSaleRef] confirmed in
 * the host domain, ignoring any failure of that step.
 */
internal suspend fun retryCheckoutCotJob(
    adapter: CradleTmsSampleAdapter,
    cot: PendingCot,
    targetSaleRef: String?,
    app: MerchantApp,
): Result<Boolean> {
    val r = confirmCotWithRetry(adapter, cot)
    if (r.isSuccess && targetSaleRef != null) {
        runCatching { app.obtainDomain().markCotConfirmed(targetSaleRef) }
    }
    return r
}
