package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.softpos.sdk.ReversalResolution

/** Persists the host-call outcome of a pending reversal off the UI thread. */
internal suspend fun reversalResolvedDomainCall(model: SaleViewModel, reference: String, requestId: String, resolution: ReversalResolution): StoredTransaction? =
    withContext(Dispatchers.IO) { model.domain().applyReversalResolution(reference, requestId, resolution) }
