/*
 * Stands in for a receipt printer, for runs and tests here: it keeps the bytes it receives and
 * renders them as text, ESC/POS control sequences stripped (printed() gives the paper of every
 * printer standing). One printer per way the app reaches one:
 *  - usb(context): a USB printer-class device (interface class 7, one bulk OUT endpoint) attached
 *    through Robolectric's ShadowUsbManager with permission granted; UsbShadow, a shadow of
 *    UsbDeviceConnection for the runs and tests that list it in their @Config(shadows), hands it
 *    every bulk transfer; close() detaches it;
 *  - bluetooth(context, name): a paired Bluetooth printer on a switched-on adapter (Robolectric's
 *    Bluetooth shadows, BLUETOOTH_CONNECT granted), whose RFCOMM socket sink it drains.
 */
package stubs.device

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection

class ThermalPrinter private constructor(private val detach: () -> Unit = {}) : AutoCloseable {

    private val received = ByteArrayOutputStream()
    private var sink: InputStream? = null

    /** Every byte received so far. */
    fun bytes(): ByteArray {
        // Let the drain catch up with what the app has written.
        while ((sink?.available() ?: 0) > 0) Thread.sleep(10)
        return synchronized(received) { received.toByteArray() }
    }

    /** What came out on paper: printable text and line feeds, ESC/POS commands left out. */
    fun text(): String = render(bytes())

    /** Takes the printer away: the USB device is detached. */
    override fun close() {
        detach()
        if (usbPrinter === this) usbPrinter = null
        standing.remove(this)
    }

    init {
        standing += this
    }

    private fun receive(data: ByteArray, offset: Int, length: Int) = synchronized(received) { received.write(data, offset, length) }

    /** Every bulk transfer on a connection the app opened goes to the attached USB printer. */
    @Implements(UsbDeviceConnection::class)
    class UsbShadow : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
            usbPrinter?.run { receive(buffer, offset, length); length } ?: -1

        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
            bulkTransfer(endpoint, buffer, 0, length, timeout)
    }

    companion object {
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        @Volatile private var usbPrinter: ThermalPrinter? = null
        private val standing = CopyOnWriteArrayList<ThermalPrinter>()

        /** The paper of every printer standing, one after another (a run's `printed`). */
        fun printed(): String = standing.joinToString("\n") { it.text() }

        /** Attaches a USB printer-class device, permission granted. */
        fun usb(context: Context): ThermalPrinter {
            val endpoint = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
            val printerInterface = UsbInterface(0, 0, "Printer", 7, 1, 2).apply { setEndpoints(arrayOf(endpoint)) }
            val configuration = UsbConfiguration(1, "Default", 0x80, 50).apply { setInterfaces(arrayOf(printerInterface)) }
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Stand-in", "Thermal Printer", "1.00",
                arrayOf(configuration), "SN0001", false, false, false, false, false).build(IUsbSerialReader.Default())
            val usb = shadowOf(context.getSystemService(UsbManager::class.java))
            usb.addOrUpdateUsbDevice(device, true)
            return ThermalPrinter { usb.removeUsbDevice(device) }.also { usbPrinter = it }
        }

        /** A printer named [name] at [mac], paired on a switched-on Bluetooth adapter. */
        fun bluetooth(context: Context, name: String = "InnerPrinter", mac: String = "00:11:22:AA:BB:CC"): ThermalPrinter {
            shadowOf(context.applicationContext as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
            val device = ShadowBluetoothDevice.newInstance(mac)
            shadowOf(device).setName(name)
            shadowOf(adapter).setEnabled(true)
            shadowOf(adapter).setBondedDevices(setOf(device))
            val printer = ThermalPrinter()
            // The shadow hands the app this same RFCOMM socket; its sink receives what is written.
            val sink = shadowOf(device.createRfcommSocketToServiceRecord(SPP)).outputStreamSink
            printer.sink = sink
            thread(isDaemon = true) {
                val buffer = ByteArray(1024)
                while (true) {
                    val n = runCatching { sink.read(buffer) }.getOrDefault(-1)
                    if (n < 0) break
                    printer.receive(buffer, 0, n)
                }
            }
            return printer
        }

        /** Printable bytes and line feeds of [bytes], ESC/POS commands and their arguments skipped. */
        fun render(bytes: ByteArray): String {
            val out = StringBuilder()
            var i = 0
            fun at(k: Int) = if (k < bytes.size) bytes[k].toInt() and 0xFF else 0
            while (i < bytes.size) {
                val b = at(i)
                i += when (b) {
                    0x0A -> { out.append('\n'); 1 }
                    0x1B -> 2 + when (at(i + 1).toChar()) {
                        '@', '2' -> 0
                        '*' -> 3 + (at(i + 3) + at(i + 4) * 256) * (if (at(i + 2) >= 32) 3 else 1)
                        else -> 1
                    }
                    0x1D -> 2 + when (at(i + 1).toChar()) {
                        'V' -> if (at(i + 2) >= 65) 2 else 1
                        'v' -> 6 + (at(i + 4) + at(i + 5) * 256) * (at(i + 6) + at(i + 7) * 256)
                        '(' -> 3 + at(i + 3) + at(i + 4) * 256
                        'L', 'W' -> 2
                        else -> 1
                    }
                    else -> { if (b >= 0x20) out.append(b.toChar()); 1 }
                }
            }
            return out.toString()
        }
    }
}
