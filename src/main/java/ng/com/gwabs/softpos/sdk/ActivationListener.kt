/*
 * Activation callbacks: success carries TerminalInfo, failure an ActivationError.
 */
package ng.com.gwabs.softpos.sdk

/** Receives the result of terminal activation. */
interface ActivationListener {
    fun onActivated(terminal: TerminalInfo)
    fun onActivationFailed(error: ActivationError)
}
