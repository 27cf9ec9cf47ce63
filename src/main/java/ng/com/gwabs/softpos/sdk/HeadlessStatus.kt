package ng.com.gwabs.softpos.sdk

/** Lightweight status view without retaining secrets. */
data class HeadlessStatus(
    val initialized: Boolean,
    val terminalConfigured: Boolean,
    val cardKeyLoaded: Boolean,
    val pinKeyLoaded: Boolean,
    val cardKeyScheme: String?,
    val pinKeyScheme: String?,
    val pinKeyKcv: String?,
    val deviceTrusted: Boolean,
    val deviceSerial: String?,
    val terminalId: String?,
    val merchantId: String?,
)
