/*
 * Records a pending reversal's outcome in the store on the IO dispatcher, reloads the view model
 * from the store, and shows a banner for that reference.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.softpos.sdk.ReversalResolution

/**
 * Applies a reversal outcome to the store, reloads the stored state and shows a status banner
 * describing the outcome for the given reference.
 */
internal suspend fun reversalResolvedStatus(model: SaleViewModel, resolution: ReversalResolution, reference: String, requestId: String) {
    // This must finish before the reload so the refreshed state includes this outcome.
    reversalResolvedDomainCall(model, reference, requestId, resolution)
    model.refreshFromStore()
    // The when has no else branch, so any new ReversalResolution value needs its own message here.
    model.statusBanner =
        when (resolution) {
            ReversalResolution.REVERSED -> "Pending sale $reference reversed automatically."
            ReversalResolution.DECLINED -> "Pending sale $reference confirmed declined (not charged)."
            ReversalResolution.NOT_SENT -> "Pending sale $reference never reached host (not charged)."
            ReversalResolution.APPROVED_NOT_REVERSED -> "Attention: Sale $reference was approved at host and requires an Administrator void."
        }
}
