/*
 * Wraps a primary comparator and, only when it reports a tie, orders by reference ascending, so
 * equal-time transactions get a fixed order.
 */
package ng.com.gwabs.merchant.data

/** Applies a primary order, then breaks ties by stored reference. */
class ReferenceTieBreakComparator(
    private val primary: Comparator<StoredTransaction>,
) : Comparator<StoredTransaction> {
    override fun compare(a: StoredTransaction, b: StoredTransaction): Int {
        val previous = primary.compare(a, b)
        return if (previous != 0) previous else compareValues(a.reference, b.reference)
    }
}
