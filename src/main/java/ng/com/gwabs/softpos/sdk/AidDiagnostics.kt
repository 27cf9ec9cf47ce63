package ng.com.gwabs.softpos.sdk

/** Decoded parameters for one configured AID. */
data class AidDiagnostics(
    val aid: String,
    val kernel: String,
    val cvmLimitMinor: Long,
    val transactionLimitMinor: Long,
    val floorLimitMinor: Long,
)
