/*
 * Tests whether a value is six to eight ASCII digits: "123456" is true and "12345a" is false.
 */
package ng.com.gwabs.merchant.ui

/**
 * Preflight for "approve-with-password" actions.
 *
 * Flags a value that looks like a PIN rather than a password: 6–8 characters,
 * all ASCII digits.
 */
object PasswordApprovalGuard {
    fun isNumericPinCandidate(value: String): Boolean {
        return value.length in 6..8 && value.all { it in '0'..'9' }
    }
}
