/*
 * SoftPosPrinter printing a receipt to a paired Bluetooth printer under Robolectric's Bluetooth
 * shadows: a bonded device on an enabled adapter, and the shadow RFCOMM socket whose output-stream
 * sink stands in for the printer and captures the ESC/POS bytes. The receipt text reaches the
 * printer and the listener is told on the main thread, a logo and a QR code go out as a raster image
 * and a printed symbol; a missing permission, Bluetooth off, an
 * unpaired address and a printer that never answers the connect each end with their PrintErrorCode.
 */
package ng.com.gwabs.softpos.sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.util.UUID
import ng.com.gwabs.softpos.kernel.util.Hex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.device.ThermalPrinter

@RunWith(RobolectricTestRunner::class)
class SoftPosPrinterBluetoothTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var adapter: BluetoothAdapter
    private lateinit var printer: BluetoothDevice

    private val receipt = ReceiptData(
        merchantName = "Mama Put Kitchen",
        terminalId = "TID00001",
        amountFormatted = "NGN 1,500.00",
        statusText = "Approved",
        timestampText = "2025-01-31 12:00",
        rrn = "250131000042",
        maskedPan = "539983******1234",
    )

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        printer = ShadowBluetoothDevice.newInstance(PRINTER_MAC)
        shadowOf(printer).setName("XP-58 Printer")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(printer))
    }

    @Test
    fun receiptReachesThePairedPrinter() {
        // The shadow hands out one RFCOMM socket; its sink receives what the SDK writes.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(SPP)).outputStreamSink
        val printed = ByteArrayOutputStream()
        var result: PrintResult? = null
        SoftPosPrinter.printReceipt(app, PRINTER_MAC.lowercase(), receipt, { result = it })
        awaitMain(sink, printed) { result != null }

        assertEquals(PrintResult.Success, result)
        val bytes = printed.toByteArray()
        assertArrayEquals(EscPosReceiptBuilder.buildReceipt(receipt, ReceiptPrintConfig()), bytes)
        val text = String(bytes, Charsets.US_ASCII)
        listOf("Mama Put Kitchen", "APPROVED", "NGN 1,500.00", "TID00001", "250131000042")
            .forEach { assertTrue("receipt lacks $it", text.contains(it)) }
        // ESC @ first, the partial cut last.
        assertArrayEquals(byteArrayOf(27, 64), bytes.copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(29, 86, 66, 0), bytes.copyOfRange(bytes.size - 4, bytes.size))
    }

    @Test
    fun logoAndQrCodePrintAsImageAndSymbol() {
        val config = ReceiptPrintConfig(logo = ReceiptLogo(2, 2, "LOGO".toByteArray()), qrCodePayload = "https://pay.example/123")
        val bytes = EscPosReceiptBuilder.buildReceipt(receipt, config)
        // Behind its raster header the logo's bits print as an image, not as the letters they spell.
        assertFalse(ThermalPrinter.render(bytes).contains("LOGO"))
        // The stored QR data is printed by the print-symbol command (GS ( k, function 181).
        assertTrue(Hex.encode(bytes).contains("1D286B0300315130"))
    }

    @Test
    fun printFailuresReachTheListener() {
        // The printer never answers the connect: the watchdog closes the socket at the 2 s floor.
        shadowOf(printer.createRfcommSocketToServiceRecord(SPP)).blockConnect()
        assertEquals(PrintErrorCode.TIMEOUT, print(PRINTER_MAC, timeoutMs = 2_000L))
        assertEquals(PrintErrorCode.PRINTER_NOT_FOUND, print("00:11:22:33:44:99"))
        shadowOf(adapter).setEnabled(false)
        assertEquals(PrintErrorCode.BLUETOOTH_DISABLED, print(PRINTER_MAC))
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(PrintErrorCode.PERMISSION_REQUIRED, print(PRINTER_MAC))
    }

    private fun print(mac: String, timeoutMs: Long = 15_000L): PrintErrorCode {
        var result: PrintResult? = null
        SoftPosPrinter.printReceipt(app, mac, receipt, { result = it }, timeoutMs = timeoutMs)
        awaitMain(null, null) { result != null }
        return (result as PrintResult.Error).code
    }

    /** Idles the main looper and drains [sink] into [into] until [done], for at most 10 s. */
    private fun awaitMain(sink: PipedInputStream?, into: ByteArrayOutputStream?, done: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        val buffer = ByteArray(1024)
        while (true) {
            while (sink != null && sink.available() > 0) into!!.write(buffer, 0, sink.read(buffer))
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) break
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(10)
        }
        while (sink != null && sink.available() > 0) into!!.write(buffer, 0, sink.read(buffer))
    }

    private companion object {
        const val PRINTER_MAC = "00:11:22:AA:BB:CC"
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
