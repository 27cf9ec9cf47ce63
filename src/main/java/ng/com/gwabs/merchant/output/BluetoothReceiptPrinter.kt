/*
 * Sends receipt lines to a Bluetooth thermal printer at a fixed address. The lines become an
 * ESC/POS payload sized to the paper and are sent synchronously, and any SDK error is rethrown as
 * an IllegalStateException.
 */
package ng.com.gwabs.merchant.output

import android.content.Context

import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder
import ng.com.gwabs.softpos.sdk.PaperWidth
import ng.com.gwabs.softpos.sdk.PrintResult
import ng.com.gwabs.softpos.sdk.SoftPosPrinter

/**
 * Bluetooth thermal printer path via the SoftPOS SDK.
 */
class BluetoothReceiptPrinter(
    private val context: Context,
    private val address: String,
    private val paperWidthMm: Int = 58,
) : ReceiptPrinter {
    override fun print(lines: List<String>) {
        // Only 80 or more selects 80 mm, so 76 falls back to 58 mm.
        val width = if (paperWidthMm >= 80) PaperWidth.MM_80 else PaperWidth.MM_58
        val payload = EscPosReceiptBuilder.buildPlainLines(lines, width, true)
        when (val result = SoftPosPrinter.printRawSync(context, address, payload)) {
            PrintResult.Success -> Unit
            is PrintResult.Error -> throw IllegalStateException(result.detail)
        }
    }
}
