/*
 * Carries one merchant account's identity, role, status and login settings as an immutable value.
 */
package ng.com.gwabs.merchant.tms

import ng.com.gwabs.merchant.data.CashierRole

/**
 * Every field after cradleTerminalId has a default, so a caller can build one from the first eight
 * arguments alone; equality compares all fields.
 */
data class RemoteMerchantProfile(
    val id: String,
    val email: String,
    val fullName: String,
    val businessName: String,
    val phone: String,
    val role: CashierRole,
    val status: String,
    val cradleTerminalId: String?,
    val email2faEnabled: Boolean = true,
    val emailVerified: Boolean = true,
    val avatarBase64: String? = null,
    val permissions: Set<String> = emptySet(),
    val operatorLoginCode: String? = null,
    val hasOperatorPin: Boolean = false,
    val operatorLoginEnabled: Boolean = false,
    val allowedDeviceFingerprints: Set<String> = emptySet(),
    val loginMode: String = "EMAIL_PASSWORD"
)
