/*
 * Finds a thermal printer built into the device and prints receipts on it. It tries USB
 * printer-class devices first, then writable device nodes, then a paired Bluetooth printer whose
 * name matches. probe only reports what it finds, while initialize also stores an adapter in
 * OemPrinterBridge when USB or a node exists and, if no printer is chosen yet, saves one in
 * MerchantPreferences. The adapter rediscovers hardware on every print, so devices attached or
 * removed later are picked up. Discovery and raw writes turn failures into empty, null or false
 * results, and only the adapter's last fallback and the test page raise errors.
 */
package ng.com.gwabs.merchant.output

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log

import java.io.File
import java.io.FileOutputStream

import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder
import ng.com.gwabs.softpos.sdk.PaperWidth
import ng.com.gwabs.softpos.sdk.SoftPosPrinter

/**
 * Auto-discovery and connection initializer for built-in POS device thermal printers
 * over USB, serial device nodes or paired Bluetooth.
 */
object BuiltInPosPrinterHub {

    private const val TAG = "BuiltInPosPrinterHub"

    /** Device nodes probed for a writable built-in printer. */
    private val SERIAL_PRINTER_NODES = listOf(
        "/dev/usb/lp0",
        "/dev/usb/lp1",
        "/dev/printer",
        "/dev/ttyS1",
        "/dev/ttyS2",
        "/dev/ttyS3",
        "/dev/ttyMT1",
    )

    /** Keywords to match built-in POS Bluetooth thermal printer hardware names */
    private val BUILTIN_BT_KEYWORDS = listOf(
        "innerprinter",
        "inner printer",
        "bluetooth printer",
        "thermalprinter",
        "thermal printer",
        "posprinter",
        "mtp-",
        "rpp",
        "sunmi",
        "imin",
        "telpo",
        "nexgo",
        "urovo",
        "newland",
        "pax",
    )

    /** Whether a Bluetooth device name looks like a built-in POS thermal printer. */
    internal fun isLikelyBuiltInPrinterName(name: String?): Boolean {
        // A null, blank or whitespace-only name becomes empty and is rejected on the next line, so
        // unnamed devices never match.
        val clean = name?.trim()?.lowercase().orEmpty()
        if (clean.isEmpty()) return false
        // This is a lowercase substring test, so a name such as "My POSPrinter 2" matches the
        // keyword "posprinter".
        return BUILTIN_BT_KEYWORDS.any { clean.contains(it) }
    }

    /** Scan Bluetooth paired bonds to detect and return a device matching built-in hardware patterns. */
    fun detectBuiltInBluetoothPrinter(context: Context): Pair<String, String>? {
        // Any exception from the SDK calls is swallowed and gives null, the same result as finding
        // no match.
        return runCatching {
            // Without Bluetooth permission, bonded devices are not read at all.
            if (!SoftPosPrinter.hasBluetoothPermission(context)) return@runCatching null
            // The first paired device in SDK list order wins, whether it matches by name keyword
            // or by the SDK's own printer flag.
            val match = SoftPosPrinter.listPairedPrinters(context).firstOrNull { device ->
                isLikelyBuiltInPrinterName(device.name) || device.isLikelyPrinter
            }
            if (match != null) {
                match.address to "${match.name} (Built-In BT)"
            } else null
        }.getOrNull()
    }

    /** Detect physical paths and parse current hardware capabilities */
    fun probe(context: Context): PosPrinterHardwareStatus {
        val appCtx = context.applicationContext
        val usbCount = findUsbPrinters(appCtx).size
        val serialPath = findWritableSerialPrinterNode()
        val btMatch = detectBuiltInBluetoothPrinter(appCtx)

        // A bridged adapter counts as available even when no hardware is found now, for example
        // one bound earlier by initialize.
        val oemBridged = OemPrinterBridge.printer != null
        // A Bluetooth match alone does not set availability and is reported only through the
        // auto-matched fields.
        val available = usbCount > 0 || serialPath != null || oemBridged

        // The label follows the same priority as printing: USB, then node, then Bluetooth, then a
        // bridged adapter.
        val activeTransport = when {
            usbCount > 0 -> "Built-In / USB Thermal Printer ($usbCount detected)"
            serialPath != null -> "Internal Serial POS Printer ($serialPath)"
            btMatch != null -> "Built-In Bluetooth Printer (${btMatch.second})"
            oemBridged -> "OEM POS Printer Adapter Active"
            else -> "No built-in USB/serial printer detected (use Bluetooth)"
        }

        return PosPrinterHardwareStatus(
            oemAvailable = available,
            transportLabel = activeTransport,
            usbPrinterCount = usbCount,
            serialDevicePath = serialPath,
            autoMatchedBtAddress = btMatch?.first,
            autoMatchedBtLabel = btMatch?.second,
        )
    }

    /** Perform auto-discovery, log diagnostic readout, and pre-bind bridge. */
    fun initialize(context: Context): PosPrinterHardwareStatus {
        val appCtx = context.applicationContext
        val usbCount = findUsbPrinters(appCtx).size
        val serialPath = findWritableSerialPrinterNode()

        // If a USB or serial printer is found, bind an adapter into the bridge.
        if (usbCount > 0 || serialPath != null) {
            // Binding happens before probe, so the returned status already sees the bridge as set.
            OemPrinterBridge.printer = buildPrinterAdapter(appCtx)
        }

        val status = probe(appCtx)
        val prefs = MerchantPreferences(appCtx)

        val currentPref = prefs.printer
        // An existing preference is never overwritten; only a null or blank value is auto-filled.
        if (currentPref.isNullOrBlank()) {
            if (usbCount > 0 || serialPath != null || OemPrinterBridge.printer != null) {
                // Direct hardware printer available: select OEM preference
                prefs.printer = "OEM"
            } else {
                // Fall back to a matched paired Bluetooth printer
                status.autoMatchedBtAddress?.let { prefs.printer = it }
            }
        }

        Log.i(TAG, "POS printer probe: ${status.transportLabel}")
        return status
    }

    /** Build a printer adapter routing rendered text lines to the built-in printer ports. */
    fun buildPrinterAdapter(context: Context): ReceiptPrinter {
        val appCtx = context.applicationContext
        return object : ReceiptPrinter {
            override fun print(lines: List<String>) {
                // Preferences are read on every print, so a paper-width change applies to the next
                // receipt without rebuilding the adapter.
                val prefs = MerchantPreferences(appCtx)
                val width = if (prefs.paperWidthMm >= 80) PaperWidth.MM_80 else PaperWidth.MM_58
                // USB and node writes share this payload, while the Bluetooth path builds its own
                // from the lines.
                val escPosBytes = EscPosReceiptBuilder.buildPlainLines(lines, width, true)

                // 1. Try USB Printer channel
                val usbDevices = findUsbPrinters(appCtx)
                if (usbDevices.isNotEmpty()) {
                    // Only the first printer-class USB device is tried.
                    val target = usbDevices.first()
                    val ok = writeToUsbPrinter(appCtx, target, escPosBytes)
                    // A failed USB write, from missing permission, a claim failure or a stalled
                    // transfer, falls through to the next channel instead of throwing.
                    if (ok) return
                }

                // 2. Try Serial Node channel
                val serialNode = findWritableSerialPrinterNode()
                if (serialNode != null) {
                    val ok = writeToSerialNode(serialNode, escPosBytes)
                    if (ok) return
                }

                // 3. Bluetooth backup channel
                val btAddr = detectBuiltInBluetoothPrinter(appCtx)?.first
                if (btAddr != null) {
                    // Unlike the raw channels, a Bluetooth failure throws from here and does not
                    // fall through.
                    BluetoothReceiptPrinter(appCtx, btAddr, prefs.paperWidthMm).print(lines)
                    return
                }

                // This is reached only when every channel is missing or has failed, and it throws
                // IllegalStateException.
                error("No accessible built-in USB, serial, or internal POS printer ready.")
            }
        }
    }

    /** Print a test page to verify the built-in printer is reachable. */
    fun printTestPageOem(context: Context, paperWidthMm: Int = 58): Result<String> {
        // Every failure, including print errors, becomes a failed Result, and success carries the
        // message string.
        return runCatching {
            val appCtx = context.applicationContext
            val width = if (paperWidthMm >= 80) PaperWidth.MM_80 else PaperWidth.MM_58
            val status = probe(appCtx)
            // A Bluetooth match alone is enough to attempt the test, even though oemAvailable
            // leaves Bluetooth out.
            if (!status.oemAvailable && status.autoMatchedBtAddress == null) {
                error("Built-in POS printer not detected on this device.")
            }

            val lines = listOf(
                "EXAMPLEPAY SOFTPOS PRINTER TEST",
                "================================",
                "Hardware : ${status.transportLabel}",
                "Paper    : ${if (width == PaperWidth.MM_80) "80mm (48 cols)" else "58mm (32 cols)"}",
                "Status   : READY FOR RECEIPTS",
                "--------------------------------",
                "Powered by ExamplePay SoftPOS Engine"
            )

            // A previously bound bridge adapter is preferred; otherwise a fresh adapter is built
            // for this call and not stored.
            val adapter = OemPrinterBridge.printer ?: buildPrinterAdapter(appCtx)
            adapter.print(lines)
            "Built-in POS test receipt printed cleanly."
        }
    }

    // --- Raw print helpers ---

    private fun findUsbPrinters(context: Context): List<UsbDevice> {
        return runCatching {
            // Because runCatching is inline, this return leaves the whole function, and a missing
            // USB service gives an empty list.
            val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
            usbManager.deviceList.values.filter { device ->
                findPrinterInterface(device) != null
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Returns the first bulk OUT endpoint on a device whose interface or whole device reports the
     * printer class; with a device-level class, every interface is searched.
     */
    private fun findPrinterInterface(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            // USB class 7 is the printer class
            if (intf.interfaceClass == 7 || device.deviceClass == 7) {
                for (j in 0 until intf.endpointCount) {
                    val endpoint = intf.getEndpoint(j)
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        endpoint.direction == UsbConstants.USB_DIR_OUT
                    ) {
                        return intf to endpoint
                    }
                }
            }
        }
        return null
    }

    private fun writeToUsbPrinter(context: Context, device: UsbDevice, bytes: ByteArray): Boolean {
        return runCatching {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
            // Permission is never requested here, so an ungranted device makes the write fail and
            // the caller moves to the next channel.
            if (!usbManager.hasPermission(device)) {
                return false
            }

            val found = findPrinterInterface(device) ?: return false
            val (intf, endpoint) = found

            val conn = usbManager.openDevice(device) ?: return false
            try {
                // Passing true lets the claim detach a kernel driver that already holds the
                // interface.
                if (!conn.claimInterface(intf, true)) {
                    return false
                }

                // Bytes go out in chunks of at most 4096 with a 5000 ms timeout each, and the
                // offset advances by the count actually sent; for example, 10000 bytes go as 4096,
                // 4096 and 1808.
                var offset = 0
                var retries = 0
                while (offset < bytes.size) {
                    val toWrite = minOf(4096, bytes.size - offset)
                    val chunk = bytes.copyOfRange(offset, offset + toWrite)
                    val sent = conn.bulkTransfer(endpoint, chunk, chunk.size, 5000)
                    // A negative count means the transfer failed or timed out, and the write is
                    // abandoned.
                    if (sent < 0) return false
                    // A zero-byte send is retried after a 50 ms pause, the fourth zero in a row
                    // gives up, and any progress resets the count.
                    if (sent == 0) {
                        retries++
                        if (retries > 3) return false
                        Thread.sleep(50)
                    } else {
                        retries = 0
                        offset += sent
                    }
                }
            } finally {
                // Release and close also run on the early returns inside try, and each is guarded
                // so that one failing does not skip the other.
                runCatching { conn.releaseInterface(intf) }
                runCatching { conn.close() }
            }
            true
        }.getOrDefault(false)
    }

    private fun findWritableSerialPrinterNode(): String? {
        return runCatching {
            // The first listed path that exists and that the app can write wins, so list order
            // sets the priority.
            SERIAL_PRINTER_NODES.firstOrNull { path ->
                val file = File(path)
                file.exists() && file.canWrite()
            }
        }.getOrNull()
    }

    private fun writeToSerialNode(path: String, bytes: ByteArray): Boolean {
        return runCatching {
            // The node is opened, written in full and closed on each call, and any IO error gives
            // false.
            FileOutputStream(File(path)).use { fos ->
                fos.write(bytes)
                fos.flush()
            }
            true
        }.getOrDefault(false)
    }
}
