package ng.com.gwabs.merchant.output

/** Snapshot of the available printer hardware and the transport in use. */
data class PosPrinterHardwareStatus(
    val oemAvailable: Boolean,
    val transportLabel: String,
    val usbPrinterCount: Int,
    val serialDevicePath: String?,
    val autoMatchedBtAddress: String?,
    val autoMatchedBtLabel: String?,
)
