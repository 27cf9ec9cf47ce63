package ng.com.gwabs.merchant.tms

/** Connectivity echo result. */
data class TeasyEchoResult(
    val ok: Boolean,
    val nonce: String,
    val serverTime: String?,
)
