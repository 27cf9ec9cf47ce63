/*
 * Enumerates the authentication pages, one constant per distinct screen.
 */
package ng.com.gwabs.merchant.ui

enum class AuthScreenPage {
    SIGN_IN,
    SIGN_UP,
    VERIFY_SIGNUP_EMAIL,
    PENDING_APPROVAL,
    EMAIL_SETUP
}
