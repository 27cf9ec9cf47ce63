/*
 * Receives the result of a terminal parameter sync, either success or an ActivationError.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Parameter-sync outcome sink.
 */
interface ParameterSyncListener {
    fun onParametersSynced(terminal: TerminalInfo, updated: Boolean)
    fun onParameterSyncFailed(error: ActivationError)
}
