/*
 * Delegates reversal preparation for ref to domain(), forwarding the request's actor id and
 * supervisor credentials, and returns its Result.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.StoredTransaction

internal fun SaleViewModel.approvePreparedReversalBlock(
    req: SupervisorRequest,
    ref: String,
    supervisorId: String,
    pin: CharArray,
    allowPin: Boolean,
): Result<StoredTransaction> =
    domain().prepareDirectReversal(req.actorId, ref, supervisorId, pin, allowPin)
