/*
 * Wraps a set of detected risk signals and decides whether they block a transaction. Only signals
 * in the companion's BLOCKING set count, so the other signals never block on their own.
 */
package ng.com.gwabs.softpos.security

class RiskReport(val signals: Set<RiskSignal>) {
    // Any signal in BLOCKING stops the transaction; TEST_KEYS_BUILD, ADB_ENABLED and
    // DEVELOPER_OPTIONS are informational only.
    val blocksTransaction: Boolean get() = signals.any { it in BLOCKING }

    companion object {
        private val BLOCKING = setOf(
            RiskSignal.DEBUGGER_ATTACHED,
            RiskSignal.ROOT_INDICATORS,
            RiskSignal.EMULATOR,
            RiskSignal.HOOKING_FRAMEWORK,
            RiskSignal.UNTRUSTED_ACCESSIBILITY_SERVICE,
            RiskSignal.SIGNATURE_MISMATCH,
        )
    }
}
