/*
 * Builds the parameters for one transaction. Without a PIN requirement they pass through
 * unchanged; with one, each AID is rebuilt with its last field zeroed.
 */
package ng.com.gwabs.softpos.sdk.internal.terminal

import ng.com.gwabs.softpos.kernel.api.AidConfig
import ng.com.gwabs.softpos.sdk.internal.TerminalParameters

/** Applies per-transaction overrides to the terminal parameters. */
internal object ParameterPolicy {

    /** If [requirePin] is true, zeroes every AID's CVM-required limit so cardholder verification is forced. */
    fun forTransaction(params: TerminalParameters, requirePin: Boolean): TerminalParameters {
        // In this case the same instance is returned, not a copy.
        if (!requirePin) return params
        // copy keeps every other TerminalParameters field. Only aids is replaced, with one new
        // AidConfig per entry, in the original order.
        return params.copy(
            aids = params.aids.map { a ->
                AidConfig(
                    a.aid(), a.kernelId(),
                    a.partialSelection(),
                    a.contactlessTransactionLimit(),
                    a.contactlessFloorLimit(),
                    0L,
                )
            },
        )
    }
}
