/*
 * Immutable record of one staff member's profile, role and operator-login settings.
 */
package ng.com.gwabs.merchant.tms

import ng.com.gwabs.merchant.data.CashierRole

/**
 * Defaults leave a member without avatar, PIN, login code, permissions or allowed devices.
 */
data class StaffMemberItem(
    val id: String,
    val email: String,
    val fullName: String,
    val businessName: String,
    val phone: String,
    val role: CashierRole,
    val status: String,
    val avatarBase64: String? = null,
    val permissions: Set<String> = emptySet(),
    val operatorLoginCode: String? = null,
    val hasOperatorPin: Boolean = false,
    val operatorLoginEnabled: Boolean = false,
    val allowedDeviceFingerprints: Set<String> = emptySet(),
)
