package ng.com.gwabs.softpos.sdk

/**
 * Public encrypted PIN account-data shape.
 */
data class EncryptedPinData(
    val format: String,
    val pinBlockHex: String,
    val ksn: String? = null,
    val keyCheckValue: String? = null
) {
    /** Redacted: only the PIN block's size is printed, never [pinBlockHex] itself. */
    override fun toString(): String =
        "EncryptedPinData(format=$format, pinBlock=${pinBlockHex.length / 2} bytes, " +
            "ksn=${presence(ksn)}, keyCheckValue=${keyCheckValue ?: "none"})"
}
