/*
 * Discovers paired Bluetooth printers and streams ESC/POS bytes to one over an RFCOMM socket.
 * Every print path ends in printRawSync: the callback entry points build bytes on the caller's
 * thread and hand them to enqueuePrint, which runs jobs one at a time on a shared worker thread
 * and posts the result to the main thread. The suspend variants instead run printRawSync on
 * Dispatchers.IO. Within one print, a watchdog thread and the connect/write code share an
 * AtomicReference to the live socket and an AtomicBoolean timeout flag; closing that socket is how
 * a stuck connect or write is aborted.
 */
package ng.com.gwabs.softpos.sdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Singleton, so the worker thread and main-thread Handler are shared by every caller in the
 * process.
 */
object SoftPosPrinter {
    /**
     * Passed to both the secure and the insecure socket factory in connectWithSppFallback.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Payloads are written in slices of this size; a 1200-byte receipt goes out as 512, 512 and
     * 176 bytes.
     */
    private const val CHUNK_BYTES = 512
    /**
     * Pause between slices only, never after the last one, so the 1200-byte example sleeps twice
     * for 40 ms in total.
     */
    private const val CHUNK_PACING_MS = 20L
    /**
     * Sleep after flush before the socket is closed, giving the printer time to receive the tail
     * of the data.
     */
    private const val FLUSH_DRAIN_MS = 250L

    /**
     * Created on first use, the first time a result is posted back.
     */
    private val mainHandler = lazy { Handler(Looper.getMainLooper()) }
    /**
     * One daemon thread, so queued print jobs run strictly one after another in submission order
     * and do not keep the process alive.
     */
    private val printExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "softpos-bt-printer").apply { isDaemon = true }
    }

    @JvmStatic
    fun hasBluetoothPermission(context: Context): Boolean {
        // Below Android 12 there is no runtime BLUETOOTH_CONNECT permission to check, so access is
        // assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun isBluetoothEnabled(context: Context): Boolean = runCatching {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        adapter?.isEnabled == true
    }.getOrDefault(false)

    /**
     * All bonded (paired) Bluetooth devices. A device is flagged as
     * [BluetoothPrinterDevice.isLikelyPrinter] when its
     * [BluetoothClass.majorDeviceClass] is [BluetoothClass.Device.Major.IMAGING]
     * or its name matches one of [PRINTER_KEYWORDS].
     *
     * Does not do a scan; only already paired devices are listed.
     */
    @JvmStatic
    fun listPairedPrinters(context: Context): List<BluetoothPrinterDevice> {
        // Returns an empty list, rather than throwing, when permission is missing, the adapter is
        // unavailable or Bluetooth is off.
        if (!hasBluetoothPermission(context)) return emptyList()
        val adapter = runCatching { context.getSystemService(BluetoothManager::class.java)?.adapter }.getOrNull()
            ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()

        // Any exception while reading bonded devices or their properties also collapses to an
        // empty list.
        return runCatching {
            @Suppress("MissingPermission")
            val bonded: Set<BluetoothDevice> = adapter.bondedDevices.orEmpty()
            bonded
                .map { dev ->
                    val name = dev.name?.trim()?.ifEmpty { null } ?: "Bluetooth Device"
                    val imagingClass = dev.bluetoothClass?.majorDeviceClass ==
                        BluetoothClass.Device.Major.IMAGING
                    // Plain case-insensitive substring test, so a name such as "MTP-II" matches
                    // "mtp".
                    val nameLooksLikePrinter = PRINTER_KEYWORDS.any { kw ->
                        name.contains(kw, ignoreCase = true)
                    }
                    BluetoothPrinterDevice(
                        name = name,
                        address = dev.address,
                        isLikelyPrinter = imagingClass || nameLooksLikePrinter
                    )
                }
                // Printers first, then alphabetically.
                .sortedWith(
                    compareByDescending<BluetoothPrinterDevice> { it.isLikelyPrinter }
                        .thenBy { it.name.lowercase() }
                )
        }.getOrDefault(emptyList())
    }

    /**
     * Lowercase fragments checked against device names by listPairedPrinters.
     */
    private val PRINTER_KEYWORDS = listOf(
        "printer", "mtp", "rpp", "pos", "xp-", "zj-", "btp", "pt-", "sprt",
        "goojprt", "rongta", "xprinter", "sunmi", "star", "epson", "bixolon",
        "thermal"
    )

    /**
     * Connects to a paired Bluetooth printer by MAC address and streams raw
     * ESC/POS data to it. Blocking; never call on the main thread.
     *
     * This is the low-level, synchronous primitive every other print entry
     * point delegates to. Call it directly only when you already have
     * ESC/POS bytes (e.g. from [EscPosReceiptBuilder]).
     */
    @JvmStatic
    @Suppress("MissingPermission") // BLUETOOTH_CONNECT is checked below
    fun printRawSync(
        context: Context,
        macAddress: String,
        escPosBytes: ByteArray,
        timeoutMs: Long = 15_000L
    ): PrintResult {
        // Validation runs cheapest first and returns an Error code for each failure, so no socket
        // is opened for bad input.
        if (escPosBytes.isEmpty()) {
            return PrintResult.Error(PrintErrorCode.INVALID_DATA, "Empty print payload")
        }
        val address = macAddress.trim()
        // The address is trimmed before the check, so an all-whitespace address is treated as
        // missing.
        if (address.isEmpty()) {
            return PrintResult.Error(PrintErrorCode.PRINTER_NOT_FOUND, "Missing printer Bluetooth address")
        }
        if (!hasBluetoothPermission(context)) {
            return PrintResult.Error(PrintErrorCode.PERMISSION_REQUIRED, "Bluetooth connect permission is required")
        }

        val adapter = runCatching {
            context.getSystemService(BluetoothManager::class.java)?.adapter
        }.getOrNull() ?: return PrintResult.Error(PrintErrorCode.BLUETOOTH_UNAVAILABLE, "Bluetooth adapter unavailable")

        if (!adapter.isEnabled) {
            return PrintResult.Error(PrintErrorCode.BLUETOOTH_DISABLED, "Turn on Bluetooth before printing")
        }

        val bonded: Set<BluetoothDevice> = runCatching {
            adapter.bondedDevices ?: emptySet()
        }.getOrDefault(emptySet())

        // Only bonded devices are accepted; the MAC comparison ignores case, so "aa:bb:..."
        // matches "AA:BB:...".
        val device = bonded.firstOrNull { it.address.equals(address, ignoreCase = true) }
            ?: return PrintResult.Error(
                PrintErrorCode.PRINTER_NOT_FOUND,
                "Printer $address is not paired"
            )

        // An ongoing discovery scan slows down RFCOMM connections, so it is stopped first when the
        // scan permission allows.
        cancelDiscoveryIfPermitted(context, adapter)

        // A fresh single-thread scheduler per call; cancelWatchdog shuts it down on every exit
        // path.
        val watchdog = Executors.newSingleThreadScheduledExecutor()
        val activeSocket = AtomicReference<BluetoothSocket?>()
        val timedOut = AtomicBoolean(false)

        // On timeout, closing the active socket aborts a blocking connect or write.
        val timeoutFuture = watchdog.schedule(
            Runnable {
                timedOut.set(true)
                runCatching { activeSocket.get()?.close() }
            },
            timeoutMs.coerceIn(2_000L, 60_000L),
            TimeUnit.MILLISECONDS
        )

        // Cancels the pending timeout, stops the watchdog thread and closes any socket still
        // registered.
        fun cancelWatchdog() {
            timeoutFuture.cancel(false)
            watchdog.shutdownNow()
            runCatching { activeSocket.getAndSet(null)?.close() }
        }

        return try {
            // A null socket is turned into TIMEOUT if the watchdog fired during connecting and
            // CONNECTION_FAILED otherwise; the early return still runs the outer finally.
            val socket = connectWithSppFallback(device, activeSocket, timedOut)
                ?: return if (timedOut.get()) {
                    PrintResult.Error(PrintErrorCode.TIMEOUT, "Printer connection timed out")
                } else {
                    PrintResult.Error(
                        PrintErrorCode.CONNECTION_FAILED,
                        "Could not connect to printer ${device.name ?: address}"
                    )
                }

            // The socket is now connected and owned here; the inner finally closes it whether
            // writing succeeds or fails.
            try {
                val out = socket.outputStream
                var offset = 0
                while (offset < escPosBytes.size) {
                    val next = minOf(offset + CHUNK_BYTES, escPosBytes.size)
                    out.write(escPosBytes, offset, next - offset)
                    offset = next
                    // Sleep only while more data remains, pacing the printer's input between
                    // slices.
                    if (offset < escPosBytes.size) Thread.sleep(CHUNK_PACING_MS)
                }
                // Success is reported only after flush and the drain pause complete without an
                // exception.
                out.flush()
                Thread.sleep(FLUSH_DRAIN_MS)
                PrintResult.Success
            } catch (e: java.io.IOException) {
                // An IOException after the watchdog fired is the result of its close, so it is
                // reported as a timeout rather than a write error.
                if (timedOut.get()) {
                    PrintResult.Error(PrintErrorCode.TIMEOUT, "Printer timed out while writing data")
                } else {
                    PrintResult.Error(PrintErrorCode.WRITE_FAILED, e.message ?: "Failed writing to printer")
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so the calling thread still sees the interruption;
                // the job is reported as TIMEOUT.
                Thread.currentThread().interrupt()
                PrintResult.Error(PrintErrorCode.TIMEOUT, "Print interrupted")
            } finally {
                runCatching { socket.close() }
                // Clears the reference so cancelWatchdog and a late watchdog run do not act on an
                // already-closed socket.
                activeSocket.set(null)
            }
        } finally {
            cancelWatchdog()
        }
    }

    @JvmStatic
    fun printRawSync(context: Context, macAddress: String, escPosBytes: ByteArray): PrintResult =
        printRawSync(context, macAddress, escPosBytes, timeoutMs = 15_000L)

    // ---- High-level receipt/lines/test-page prints (async, callback) -------

    /**
     * Prints [receipt] to the paired printer at [macAddress] using [config]
     * (see [ReceiptPrintConfig]).
     *
     * Every other `printReceipt` overload taking a [ReceiptData] is a
     * convenience wrapper that builds a [ReceiptPrintConfig] and delegates here.
     *
     * Delivers a [PrintResult] to [listener] on the **main thread**.
     */
    @JvmStatic
    fun printReceipt(
        context: Context,
        macAddress: String,
        receipt: ReceiptData,
        config: ReceiptPrintConfig,
        listener: PrintListener
    ) {
        // Only the application context is kept by the queued job, so the caller's Activity is not
        // held while the print waits or runs.
        val appCtx = context.applicationContext
        // Bytes are built on the calling thread before queueing, so a builder exception surfaces
        // to the caller instead of the listener.
        val bytes = EscPosReceiptBuilder.buildReceipt(receipt, config)
        enqueuePrint(appCtx, macAddress, bytes, config.timeoutMs, listener)
    }

    /** Convenience for [printReceipt] with basic, common options. */
    @JvmStatic
    @JvmOverloads
    fun printReceipt(
        context: Context,
        macAddress: String,
        receipt: ReceiptData,
        listener: PrintListener,
        paperWidth: PaperWidth = PaperWidth.MM_58,
        cutPaper: Boolean = true,
        timeoutMs: Long = 15_000L
    ) = printReceipt(
        context, macAddress, receipt,
        ReceiptPrintConfig(paperWidth = paperWidth, cutPaper = cutPaper, timeoutMs = timeoutMs),
        listener
    )

    /**
     * Prints a pre-built [ReceiptDocument] (see [ReceiptDocumentBuilder]) to
     * the paired printer at [macAddress]. The document is serialized to
     * ESC/POS and written as is.
     *
     * Delivers a [PrintResult] to [listener] on the **main thread**.
     */
    @JvmStatic
    @JvmOverloads
    fun printDocument(
        context: Context,
        macAddress: String,
        document: ReceiptDocument,
        listener: PrintListener,
        timeoutMs: Long = 15_000L
    ) {
        val appCtx = context.applicationContext
        enqueuePrint(appCtx, macAddress, document.toEscPosBytes(), timeoutMs, listener)
    }

    /**
     * DSL convenience: build a [ReceiptDocument] with [block] and print it
     * in one call.
     */
    @JvmStatic
    @JvmOverloads
    fun printReceipt(
        context: Context,
        macAddress: String,
        paperWidth: PaperWidth = PaperWidth.MM_58,
        timeoutMs: Long = 15_000L,
        listener: PrintListener,
        block: ReceiptDocumentBuilder.() -> Unit
    ) {
        // The builder block runs synchronously on the caller's thread; only the resulting bytes
        // are queued.
        val doc = ReceiptDocumentBuilder(paperWidth).apply(block).build()
        printDocument(context, macAddress, doc, listener, timeoutMs)
    }

    /**
     * Prints a plain list of text lines (one per entry) to the paired
     * printer.
     *
     * Delivers a [PrintResult] to [listener] on the **main thread**.
     */
    @JvmStatic
    @JvmOverloads
    fun printLines(
        context: Context,
        macAddress: String,
        lines: List<String>,
        listener: PrintListener,
        paperWidth: PaperWidth = PaperWidth.MM_58,
        cutPaper: Boolean = true,
        timeoutMs: Long = 15_000L
    ) {
        val appCtx = context.applicationContext
        val bytes = EscPosReceiptBuilder.buildPlainLines(lines, paperWidth, cutPaper)
        enqueuePrint(appCtx, macAddress, bytes, timeoutMs, listener)
    }

    /**
     * Prints the built-in test page, labelled with the paired device's name
     * (or [macAddress] if it is not found among the paired devices).
     *
     * Delivers a [PrintResult] to [listener] on the **main thread**.
     */
    @JvmStatic
    @JvmOverloads
    fun printTestPage(
        context: Context,
        macAddress: String,
        listener: PrintListener,
        paperWidth: PaperWidth = PaperWidth.MM_58,
        timeoutMs: Long = 15_000L
    ) {
        val appCtx = context.applicationContext
        // Lookup runs on the calling thread; if permission is missing, Bluetooth is off or the
        // device is unpaired, the list gives no match and the untrimmed macAddress becomes the
        // label.
        val deviceName = listPairedPrinters(appCtx)
            .firstOrNull { it.address.equals(macAddress.trim(), ignoreCase = true) }
            ?.name ?: macAddress
        val bytes = EscPosReceiptBuilder.buildTestPage(deviceName, paperWidth)
        enqueuePrint(appCtx, macAddress, bytes, timeoutMs, listener)
    }

    // ---- Coroutine variants -------------------------------------------------

    /**
     * Coroutine version of [printReceipt], fully driven by a [ReceiptPrintConfig].
     * Runs the (blocking) print on [Dispatchers.IO] so it is safe to call
     * from any coroutine context, including the main thread.
     */
    suspend fun printReceiptAwait(
        context: Context,
        macAddress: String,
        receipt: ReceiptData,
        config: ReceiptPrintConfig
    ): PrintResult = withContext(Dispatchers.IO) {
        // Unlike enqueuePrint, an exception thrown here or in printRawSync propagates to the
        // awaiting coroutine instead of becoming an Error result.
        val bytes = EscPosReceiptBuilder.buildReceipt(receipt, config)
        printRawSync(context.applicationContext, macAddress, bytes, config.timeoutMs)
    }

    /** Convenience overload of [printReceiptAwait] with a basic config. */
    @JvmOverloads
    suspend fun printReceiptAwait(
        context: Context,
        macAddress: String,
        receipt: ReceiptData,
        paperWidth: PaperWidth = PaperWidth.MM_58,
        cutPaper: Boolean = true,
        timeoutMs: Long = 15_000L
    ): PrintResult = printReceiptAwait(
        context, macAddress, receipt,
        ReceiptPrintConfig(paperWidth = paperWidth, cutPaper = cutPaper, timeoutMs = timeoutMs)
    )

    /**
     * Coroutine version of [printDocument]. Runs on [Dispatchers.IO].
     */
    @JvmOverloads
    suspend fun printDocumentAwait(
        context: Context,
        macAddress: String,
        document: ReceiptDocument,
        timeoutMs: Long = 15_000L
    ): PrintResult = withContext(Dispatchers.IO) {
        // Serialization happens on the IO dispatcher along with the blocking print.
        printRawSync(context.applicationContext, macAddress, document.toEscPosBytes(), timeoutMs)
    }

    /** Coroutine version of [printLines]. */
    @JvmOverloads
    suspend fun printLinesAwait(
        context: Context,
        macAddress: String,
        lines: List<String>,
        paperWidth: PaperWidth = PaperWidth.MM_58,
        cutPaper: Boolean = true,
        timeoutMs: Long = 15_000L
    ): PrintResult = withContext(Dispatchers.IO) {
        val bytes = EscPosReceiptBuilder.buildPlainLines(lines, paperWidth, cutPaper)
        printRawSync(context.applicationContext, macAddress, bytes, timeoutMs)
    }

    /** Coroutine version of [printTestPage]. */
    @JvmOverloads
    suspend fun printTestPageAwait(
        context: Context,
        macAddress: String,
        paperWidth: PaperWidth = PaperWidth.MM_58,
        timeoutMs: Long = 15_000L
    ): PrintResult = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        // Same label resolution as printTestPage, falling back to macAddress when no paired device
        // matches.
        val deviceName = listPairedPrinters(appCtx)
            .firstOrNull { it.address.equals(macAddress.trim(), ignoreCase = true) }
            ?.name ?: macAddress
        val bytes = EscPosReceiptBuilder.buildTestPage(deviceName, paperWidth)
        printRawSync(appCtx, macAddress, bytes, timeoutMs)
    }

    // ---- Internals ----------------------------------------------------------

    /**
     * Runs [printRawSync] on a single shared background worker thread and
     * posts the final [PrintResult] back to the main thread.
     */
    private fun enqueuePrint(
        appContext: Context,
        macAddress: String,
        bytes: ByteArray,
        timeoutMs: Long,
        listener: PrintListener
    ) {
        // Queued behind any earlier job, so the timeout counts only from when this job's
        // printRawSync starts, not from submission.
        printExecutor.execute {
            // Catching Throwable means every queued job ends with exactly one listener callback,
            // even when printRawSync throws.
            val result = try {
                printRawSync(appContext, macAddress, bytes, timeoutMs)
            } catch (t: Throwable) {
                // Guard against unexpected exceptions (e.g. SecurityException)
                // so a listener callback is always delivered.
                PrintResult.Error(
                    if (t is SecurityException) PrintErrorCode.PERMISSION_REQUIRED else PrintErrorCode.CONNECTION_FAILED,
                    "Printer request failed unexpectedly"
                )
            }
            // The callback is posted, so it runs on the main thread after this worker moves on to
            // the next job.
            mainHandler.value.post { listener.onResult(result) }
        }
    }

    private fun cancelDiscoveryIfPermitted(context: Context, adapter: BluetoothAdapter) {
        // Below Android 12 the scan permission is not a runtime permission, so discovery is always
        // cancelled there.
        val hasScanPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        if (hasScanPermission) {
            @Suppress("MissingPermission")
            runCatching { adapter.cancelDiscovery() }
        }
    }

    /**
     * Secure SPP connect first, then an insecure SPP fallback.
     */
    @Suppress("MissingPermission") // caller has already verified BLUETOOTH_CONNECT
    private fun connectWithSppFallback(
        device: BluetoothDevice,
        activeSocket: AtomicReference<BluetoothSocket?>,
        timedOut: AtomicBoolean
    ): BluetoothSocket? {
        // The secure socket is registered in activeSocket before connect so the watchdog can close
        // it and unblock connect.
        runCatching { device.createRfcommSocketToServiceRecord(SPP_UUID) }
            .getOrNull()
            ?.let { socket ->
                activeSocket.set(socket)
                try {
                    socket.connect()
                    return socket
                } catch (e: Exception) {
                    // A failed secure attempt is closed and unregistered before the insecure
                    // attempt creates its own socket.
                    runCatching { socket.close() }
                    activeSocket.set(null)
                }
            }

        // If the watchdog already fired during the secure attempt, the fallback is skipped so the
        // call reports TIMEOUT promptly.
        if (timedOut.get()) return null

        val socket = runCatching {
            device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
        }.getOrNull() ?: return null

        // Registered before connect, for the same reason as the secure socket.
        activeSocket.set(socket)
        return try {
            // Rechecks the flag after registration: if the watchdog fired between the earlier
            // check and the set, it closed nothing, and this throw keeps connect from blocking
            // past the timeout.
            if (timedOut.get()) throw IOException("Printer connection timed out")
            socket.connect()
            socket
        } catch (e: Exception) {
            runCatching { socket.close() }
            activeSocket.set(null)
            // Null tells printRawSync that both attempts failed; it then picks TIMEOUT or
            // CONNECTION_FAILED from the shared flag.
            null
        }
    }
}
