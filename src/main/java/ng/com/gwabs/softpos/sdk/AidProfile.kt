/*
 * Holds one contactless application profile and validates it on construction. Any bad field makes
 * require throw IllegalArgumentException.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Declares one complete EMV/contactless application profile. Limits are minor currency units and
 * the AID is 5 to 16 bytes of hex.
 */
data class AidProfile @JvmOverloads constructor(
    val aidHex: String,
    val scheme: String,
    val partialSelection: Boolean = true,
    val contactlessTransactionLimitMinor: Long = 5_000_000,
    val contactlessFloorLimitMinor: Long = 0,
    val cvmRequiredLimitMinor: Long = 1_500_000,
) {
    init {
        // Five to sixteen byte pairs means 10 to 32 hex characters, so an odd length such as 11
        // fails.
        require(aidHex.matches(Regex("^(?:[0-9A-Fa-f]{2}){5,16}$"))) { "Invalid AID hex" }
        require(contactlessTransactionLimitMinor in 1..999_999_999_999) { "Invalid contactless txn limit" }
        // The floor limit may not exceed the transaction limit or 0xFFFF_FFFF. With the default
        // 5_000_000 limit, the floor may be 0 to 5_000_000.
        require(contactlessFloorLimitMinor in 0..minOf(contactlessTransactionLimitMinor, 0xFFFF_FFFFL)) { "Invalid floor limit" }
        require(cvmRequiredLimitMinor in 0..999_999_999_999) { "Invalid CVM limit" }
    }
}
