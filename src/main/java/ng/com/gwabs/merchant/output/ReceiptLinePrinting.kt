/*
 * Sends plain receipt lines to the printer chosen in MerchantPreferences: "OEM" (or none chosen)
 * uses the bridged or built-in POS printer, any other value is a paired Bluetooth address.
 * Blocking, and it throws when printing fails: call it off the main thread.
 */
package ng.com.gwabs.merchant.output

import android.content.Context
import android.content.Intent

internal fun printReceiptLines(context: Context, lines: List<String>) {
    val appCtx = context.applicationContext
    val prefs = MerchantPreferences(appCtx)
    val printerId = prefs.printer
    if (printerId == null || printerId == "OEM") {
        (OemPrinterBridge.printer ?: BuiltInPosPrinterHub.buildPrinterAdapter(appCtx)).print(lines)
    } else {
        BluetoothReceiptPrinter(appCtx, printerId, prefs.paperWidthMm).print(lines)
    }
}

/** A plain-text share sheet for receipt or report lines. */
internal fun shareReceiptText(context: Context, title: String, lines: List<String>) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, lines.joinToString("\n"))
    }
    context.startActivity(
        Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
