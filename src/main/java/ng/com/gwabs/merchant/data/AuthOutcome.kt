/*
 * Sealed set of PIN-check outcomes, so a when expression over an AuthOutcome must handle all four
 * cases.
 */
package ng.com.gwabs.merchant.data

/** Result of checking a cashier's PIN. */
sealed interface AuthOutcome {
    data class Success(val cashier: CashierAccount) : AuthOutcome
    data class InvalidPin(val remainingAttempts: Int) : AuthOutcome
    data class Locked(val lockedUntilMs: Long) : AuthOutcome
    /** Unknown or deactivated account. */
    data object InactiveOrNotFound : AuthOutcome
}
