/*
 * Contract for receipt output: callers pass preformatted lines to print; and the Bluetooth
 * printers the SDK can reach.
 */
package ng.com.gwabs.merchant.output

import android.content.Context
import ng.com.gwabs.softpos.sdk.SoftPosPrinter

/** Prints a receipt given as one string per line. */
interface ReceiptPrinter {
    fun print(lines: List<String>)
}

// ── Bluetooth ────────────────────────────────────────────────────────────

fun canUseBluetooth(context: Context): Boolean =
    SoftPosPrinter.hasBluetoothPermission(context)

/**
 * Returns paired Bluetooth devices as (address, label) pairs. Devices that
 * look like printers get " (Printer)" appended to their label.
 */
fun pairedPrinters(context: Context): List<Pair<String, String>> =
    SoftPosPrinter.listPairedPrinters(context).map { dev ->
        dev.address to if (dev.isLikelyPrinter) "${dev.name} (Printer)" else dev.name
    }
