/*
 * Maps each account type to the two-digit code it carries as isoCode.
 */
package ng.com.gwabs.softpos.sdk

/** Account type with its two-digit ISO code. */
enum class AccountType(val isoCode: String) {
    DEFAULT("00"),
    SAVINGS("10"),
    CURRENT("20"),
    CREDIT("30"),
}
