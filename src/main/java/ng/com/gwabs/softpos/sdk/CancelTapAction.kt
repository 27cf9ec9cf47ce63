/*
 * Wraps cancelTap on SoftPos as a function taking the listener whose pending tap is cancelled.
 */
package ng.com.gwabs.softpos.sdk

/** Cancels the pending tap for the given listener. */
internal class CancelTapAction(private val receiver: SoftPos) : (TxnListener) -> Unit {
    override fun invoke(listener: TxnListener) = receiver.cancelTap(listener)
}
