/*
 * Tests whether a value is six to eight ASCII digits: "123456" is true and "12345a" is false.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierPinHasher

/**
 * Preflight for "approve-with-password" actions.
 *
 * Flags a value that looks like a PIN rather than a password: 6–8 characters,
 * all ASCII digits.
 */
object PasswordApprovalGuard {
    fun isNumericPinCandidate(value: String): Boolean {
        return value.length in CashierPinHasher.MIN_PIN_LENGTH..CashierPinHasher.MAX_PIN_LENGTH && value.all { it in '0'..'9' }
    }
}
