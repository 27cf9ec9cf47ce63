/*
 * Carries a terminal's acceptance configuration and checks its ids and codes in the init block, so
 * every constructed profile passes these checks; @JvmOverloads gives Java callers constructors
 * that leave out trailing defaulted parameters.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Terminal and acceptance configuration.
 *
 * [cardFingerprintKey], if supplied, must be 16 to 64 bytes long.
 */
public data class TerminalProfile @JvmOverloads constructor(
    val terminalId: String,
    val merchantId: String,
    val merchantName: String = "",
    val merchantCategoryCode: Int = 5999,
    val countryCode: Int = 566,
    val currencyCode: String = "566",
    val alwaysRequirePin: Boolean = false,
    val aids: List<AidProfile> = emptyList(),
    val capks: List<CapkEntry> = emptyList(),
    val signedCapkSetBlob: ByteArray? = null,
    val tmsPublicKeyDer: ByteArray? = null,
    val cardFingerprintKey: ByteArray? = null,
) {
    init {
        // The anchored pattern allows 4 to 16 letters, digits, '_' or '-', so 'T001' passes and 'T
        // 1' fails.
        require(terminalId.matches(Regex("^[A-Za-z0-9_-]{4,16}$"))) { "Invalid terminalId" }
        require(merchantId.isNotBlank() && merchantId.length <= 64) { "Invalid merchantId" }
        require(merchantCategoryCode in 0..9_999) { "Invalid MCC" }
        require(countryCode in 1..999) { "Invalid countryCode" }
        // The currency must be three digits held as text, so the default '566' passes and 'NGN'
        // fails.
        require(currencyCode.matches(Regex("^[0-9]{3}$"))) { "Invalid currencyCode" }
        require(cardFingerprintKey == null || cardFingerprintKey.size in 16..64) { "Invalid fingerprint key size" }
    }
}
