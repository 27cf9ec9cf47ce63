/*
 * Completes a supervisor approval: with no reference it grants a refund, otherwise it reverses or
 * voids the referenced sale. Domain calls run on the IO dispatcher, and their results apply only
 * while the same request is pending and its actor is still the active session.
 */
package ng.com.gwabs.merchant.ui

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.AuthOutcome

suspend fun SaleViewModel.approveBlock(req: SupervisorRequest, onRefund: () -> Unit, pin: CharArray, supervisorId: String, allowPin: Boolean) {
    try {
    // A null reference means a refund request, and this branch always returns.
    val ref = req.reference ?: run {
            val auth = withContext(Dispatchers.IO) {
                approveAuthBlock(req, supervisorId, pin, allowPin)
            }
            // Refund must still be offered, approval must be this exact request (identity, not
            // equality) and the actor must be unchanged, or the outcome is ignored.
            if (refundAvailable && approval === req && ensureActiveSession()?.id == req.actorId) {
                if (auth !is AuthOutcome.Success) {
                    statusBanner = "Supervisor approval refused. Check credentials and account lock status."
                } else {
                    approval = null
                    refundGrant = req
                    // Refund grant stays valid for 30 seconds
                    grantUntil = SystemClock.elapsedRealtime() + 30_000
                    onRefund()
                }
            }
            return
        }
        val txSnapshot = withContext(Dispatchers.IO) {
            approveTxSnapshotBlock(ref)
        }
        if (managedActivated || teasyActivated) {
            // With managed or teasy activation, a found sale with a blank requestId goes to
            // reversal; any other case falls through to void.
            if (txSnapshot != null && txSnapshot.requestId.isBlank()) {
                val prepared = withContext(Dispatchers.IO) {
                    approvePreparedReversalBlock(req, ref, supervisorId, pin, allowPin)
                }
                if (approval === req && ensureActiveSession()?.id == req.actorId) {
                    prepared.fold(
                        onSuccess = { tx ->
                            approval = null
                            if (managedActivated) submitManagedReversal(tx) else submitTeasyReversal(tx)
                        },
                        onFailure = { statusBanner = "Supervisor approval refused or sale is ineligible for reversal." },
                    )
                }
                return
            }
        }
        val prepared = withContext(Dispatchers.IO) {
            approvePreparedVoidBlock(req, ref, supervisorId, pin, allowPin)
        }
        if (approval === req && ensureActiveSession()?.id == req.actorId) {
            prepared.fold(
                onSuccess = { id ->
                    approval = null
                    // voidInProgress is set before the void starts, so repeated approvals cannot
                    // launch a second void.
                    if (!voidInProgress) {
                        voidInProgress = true
                        submitVoid(id, ref)
                    }
                },
                onFailure = { statusBanner = "Supervisor approval refused or sale is ineligible for void." },
            )
        }
    } finally {
        // Zeroes the caller's PIN array even on early return or exception, so it does not linger
        // in memory.
        pin.fill('\u0000')
        actionLoading = null
    }
}
