/*
 * Formats a stored transaction into receipt lines and prints them on either the OEM or built-in
 * printer or a Bluetooth printer chosen by printerId. Any exception from formatting or printing is
 * caught by runCatching. It is shown as a status banner instead of propagating.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.TenantBranding
import ng.com.gwabs.merchant.output.BluetoothReceiptPrinter
import ng.com.gwabs.merchant.output.BuiltInPosPrinterHub
import ng.com.gwabs.merchant.output.OemPrinterBridge

suspend fun printReceipt(vm: SaleViewModel, transaction: StoredTransaction, branding: TenantBranding, printerId: String, appCtx: Application, paperWidthMm: Int) {
    val result = runCatching {
        // Trailing whitespace is trimmed before splitting, so the receipt does not end with blank
        // lines.
        val lines = ReceiptFormatter.format(transaction, branding).trimEnd().lines()
        if (printerId == "OEM") {
            // Prefer the OEM bridge printer, falling back to the built-in POS printer.
            val adapter = OemPrinterBridge.printer ?: BuiltInPosPrinterHub.buildPrinterAdapter(appCtx)
            adapter.print(lines)
        } else {
            // Any printerId other than "OEM" is passed to BluetoothReceiptPrinter together with
            // the paper width.
            BluetoothReceiptPrinter(appCtx, printerId, paperWidthMm).print(lines)
        }
    }
    val err = result.exceptionOrNull()
    if (err != null) {
        withContext(Dispatchers.Main) {
            // When the exception has no message, a generic hint about the printer connection is
            // shown.
            vm.statusBanner = "Auto-print skipped: " + (err.message ?: "check printer connection")
        }
    }
}
