package ng.com.gwabs.softpos.sdk

/**
 * Callback for a device diagnostics check.
 */
interface DiagnosticsEchoListener {
    /** The diagnostics service answered: [echo] is the data it returned. */
    fun onDiagnostics(echo: DiagnosticsEcho)

    /** The diagnostics check failed with [error]. */
    fun onDiagnosticsFailed(error: ErrorCode)
}
