package ng.com.gwabs.softpos.sdk

/**
 * One Certification Authority Public Key entry.
 */
data class CapkEntry(
    val ridHex: String,
    val index: Int,
    val modulusHex: String,
    val exponentHex: String,
    val expiryIsoDate: String,
    val isTestKey: Boolean = false,
)
