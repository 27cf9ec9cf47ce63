/*
 * Confirms the pending COT with retries, and on success marks the reference confirmed. A failure
 * to mark is discarded, so the returned Result reflects only the confirm attempt.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.MerchantDomainService
import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter

//COT confirm with retry; on success marks it confirmed, ignoring failures of the marking.
internal suspend fun confirmAndMarkCot(
    adapter: CradleTmsSampleAdapter,
    cot: PendingCot,
    domainRef: MerchantDomainService,
    ref: String,
) = run {
    val r = confirmCotWithRetry(adapter, cot)
    if (r.isSuccess) {
        runCatching { domainRef.markCotConfirmed(ref) }
    }
    r
}
