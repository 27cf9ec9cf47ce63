package ng.com.gwabs.softpos.sdk

/**
 * A Bluetooth device with its name and address, and whether it looks like a printer.
 */
data class BluetoothPrinterDevice(
    val name: String,
    val address: String,
    val isLikelyPrinter: Boolean,
)
