package ng.com.gwabs.softpos.sdk.internal.gateway

/** Outcome of one QR intent creation attempt. */
public sealed interface QrCreateOutcome {
    /** The intent was created; [snapshot] is its status. */
    public data class Created(val snapshot: QrIntentStatusSnapshot) : QrCreateOutcome

    /** Creation was refused; [reason] says why. */
    public data class Refused(val reason: String) : QrCreateOutcome
}
