/*
 * Contract for receipt output: callers pass preformatted lines to print.
 */
package ng.com.gwabs.merchant.output

/** Prints a receipt given as one string per line. */
interface ReceiptPrinter {
    fun print(lines: List<String>)
}
