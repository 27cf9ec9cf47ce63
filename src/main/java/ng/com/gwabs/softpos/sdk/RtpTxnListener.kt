package ng.com.gwabs.softpos.sdk

/** Listener for an RTP transaction's lifecycle. */
public interface RtpTxnListener {

    /** Intermediate progress. */
    public fun onEvent(event: RtpTxnEvent)

    /** The terminal outcome. */
    public fun onResult(result: TxnResult)
}
