/*
 * A card sale's receipt (ReceiptFormatter over the ledger's record) printed through the app's
 * printer code on each way it reaches a printer, each a stand-in (stubs/device/ThermalPrinter):
 * the USB printer-class device BuiltInPosPrinterHub.initialize finds and binds to
 * OemPrinterBridge, then, with USB gone, the device node, then, with neither, the paired built-in
 * Bluetooth printer, reached through BluetoothReceiptPrinter and SoftPosPrinter. Each printer
 * gets the same ESC/POS job and its paper shows the receipt's lines.
 */
package ng.com.gwabs.merchant.output

import java.time.Instant
import java.time.ZoneId
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.CashierRole
import ng.com.gwabs.merchant.data.InMemoryMerchantStore
import ng.com.gwabs.merchant.data.MerchantDomainService
import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.data.TenantBranding
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder
import ng.com.gwabs.softpos.sdk.PaperWidth
import ng.com.gwabs.softpos.sdk.TxnResult
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.device.ThermalPrinter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ThermalPrinter.UsbShadow::class])
class BuiltInPosPrinterHubTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun unbind() {
        OemPrinterBridge.printer = null
    }

    @Test
    fun receiptPrintsOnUsbThenBluetooth() {
        val lines = receipt().lines()
        val job = EscPosReceiptBuilder.buildPlainLines(lines, PaperWidth.MM_58, true)

        val usb = ThermalPrinter.usb(app)
        val status = BuiltInPosPrinterHub.initialize(app)
        assertEquals("Built-In / USB Thermal Printer (1 detected)", status.transportLabel)
        assertEquals("OEM", MerchantPreferences(app).printer)
        OemPrinterBridge.printer!!.print(lines)
        usb.close()

        val bluetooth = ThermalPrinter.bluetooth(app, name = "InnerPrinter")
        OemPrinterBridge.printer!!.print(lines)

        for ((path, bytes) in listOf("usb" to usb.bytes(), "bluetooth" to bluetooth.bytes())) {
            assertArrayEquals(path, job, bytes)
            val paper = ThermalPrinter.render(bytes)
            listOf("Mama Put Kitchen", "Status    : APPROVED", "Amount    : NGN 1,500.00", "Card      : 412345******0010")
                .forEach { assertTrue("$path paper lacks $it:\n$paper", paper.contains(it)) }
        }
        // Only the Bluetooth printer still stands.
        assertEquals(ThermalPrinter.render(job), ThermalPrinter.printed())
        bluetooth.close()
    }

    /** The customer copy of an approved Visa sale, as the ledger records it. */
    private fun receipt(): String {
        val domain = MerchantDomainService(InMemoryMerchantStore(), clockMs = { Instant.parse("2025-03-10T08:15:30Z").toEpochMilli() })
        val cashier = CashierAccount("c-1", "Ada Okafor", CashierRole.CASHIER, "", "")
        val sale = domain.recordTransactionResult(
            "SALE-0001", 150_000, "566", "PURCHASE", cashier, "2KL0ABCD", "2KL0MID00001",
            TxnResult.Approved("SALE-0001", "412345******0010", "A1B2C3", "501234567890", requestId = "req-1"),
        )!!
        return ReceiptFormatter.format(sale, TenantBranding(merchantDisplayName = "Mama Put Kitchen"), ZoneId.of("Africa/Lagos"))
    }
}
