/*
 * Creating an intent either yields a snapshot or is refused with a reason.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

sealed interface RtpCreateOutcome {
    data class Created(val snapshot: RtpIntentCreatedSnapshot) : RtpCreateOutcome

    data class Refused(val reason: String) : RtpCreateOutcome
}
