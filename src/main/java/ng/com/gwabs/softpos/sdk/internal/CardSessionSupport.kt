/*
 * Checks that a card record matches the transaction context by comparing the card's unpredictable
 * number, amount and currency code with the terminal's values, wiping both arrays after each
 * comparison.
 */
package ng.com.gwabs.softpos.sdk.internal

import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.api.TransactionContext
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch
import ng.com.gwabs.softpos.kernel.util.Bytes

// Tags an authorization is bound to; the terminal's originals are in the kernel's TransactionContext.
private val BOUND_CONTEXT_TAGS =
    intArrayOf(0x9F37, 0x9F02, 0x5F2A) // Unpredictable Number, Amount Authorised, Transaction Currency Code

internal fun verifyRecordMatchesContext(
    record: CardDataRecord,
    context: TransactionContext,
): Boolean {
    val icc = record.iccData()
    val terminal = context.terminalData()
    for (tag in BOUND_CONTEXT_TAGS) {
        // A tag missing from the terminal data is skipped; one missing from the card record fails.
        val expected = terminal[tag] ?: continue
        val read = TlvSearch.first(icc, tag).orElse(null) ?: return false
        val actual = read.value()
        try {
            // On a mismatch the finally block still wipes this pair before returning false; later
            // tags are not examined.
            if (!actual.contentEquals(expected)) return false
        } finally {
            // Wipe both the card-read and the terminal copies once compared.
            Bytes.wipe(actual)
            Bytes.wipe(expected)
        }
    }
    return true
}
