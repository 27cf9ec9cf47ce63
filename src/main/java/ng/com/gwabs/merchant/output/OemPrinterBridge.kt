/*
 * A process-wide holder of an optional printer, with @Volatile making it visible across threads.
 */
package ng.com.gwabs.merchant.output

/** Holds the current OEM [ReceiptPrinter], if one has been set. */
object OemPrinterBridge {
    @Volatile
    var printer: ReceiptPrinter? = null
}
