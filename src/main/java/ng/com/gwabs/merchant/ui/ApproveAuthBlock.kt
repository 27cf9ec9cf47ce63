/*
 * Runs supervisor authorization through domain(), passing the request's actor id first.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.AuthOutcome

internal fun SaleViewModel.approveAuthBlock(req: SupervisorRequest, supervisorId: String, pin: CharArray, allowPin: Boolean): AuthOutcome =
    domain().authorizeSupervisor(req.actorId, supervisorId, pin, allowPin)
