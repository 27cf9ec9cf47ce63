/*
 * Delegates void preparation to domain(); the success String is passed to submitVoid.
 */
package ng.com.gwabs.merchant.ui

internal fun SaleViewModel.approvePreparedVoidBlock(req: SupervisorRequest, ref: String, supervisorId: String, pin: CharArray, allowPin: Boolean): Result<String> =
    domain().prepareVoid(req.actorId, ref, supervisorId, pin, allowPin)
