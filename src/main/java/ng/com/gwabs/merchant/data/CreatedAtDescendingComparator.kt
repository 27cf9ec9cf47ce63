/*
 * Orders transactions newest first by swapping the arguments, so createdAtMs 2000 sorts before
 * 1000.
 */
package ng.com.gwabs.merchant.data

/** Primary descending creation-time order. */
class CreatedAtDescendingComparator : Comparator<StoredTransaction> {
    override fun compare(a: StoredTransaction, b: StoredTransaction): Int =
        compareValues(b.createdAtMs, a.createdAtMs)
}
