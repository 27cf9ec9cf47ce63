package ng.com.gwabs.merchant.ui

/** A pending supervisor request: who initiated it, the amount and an optional reference. */
data class SupervisorRequest(val actorId: String, val amount: Long, val reference: String?)
