/*
 * Listens for parameter-sync outcomes and resets the shared SoftPos in-flight flag on either one.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Clears the sync-in-flight flag once a background parameter sync finishes, whether it succeeded or failed.
 */
public class SoftPosAutoSyncListener internal constructor() : ParameterSyncListener {

    override fun onParametersSynced(terminal: TerminalInfo, updated: Boolean) {
        SoftPos.syncInFlight.set(false)
    }

    /**
     * Failure clears the flag too, so an error does not leave it set.
     */
    override fun onParameterSyncFailed(error: ActivationError) {
        SoftPos.syncInFlight.set(false)
    }
}
