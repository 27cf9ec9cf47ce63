/*
 * Saves the merchant profile, loads the staff team and invites staff against a licensing server,
 * using the base URL from merchantLicenseConfig and remoteSessionToken. Each remote call runs its
 * request on the IO dispatcher inside viewModelScope. It raises staffBusy for the call's duration
 * and lowers it in a finally block, then writes the result into state or into staffBanner. Profile
 * saves fall back to local preferences when there is no server or token, while the staff calls
 * need the token set first.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.RemoteMerchantProfile
import ng.com.gwabs.merchant.tms.WalletApiResult

class SaleViewModel(
    application: Application,
    private val preferences: MerchantPreferences,
) : AndroidViewModel(application) {

    /**
     * Only code inside the module can set this. While it is null, loadStaffTeam and
     * inviteStaffMember return without doing anything, and saveMerchantProfile takes its
     * local-only path.
     */
    var remoteSessionToken: String? = null
        internal set

    fun saveMerchantProfile(
        fullName: String,
        businessName: String?,
        phone: String,
        avatarBase64: String?,
        onDone: () -> Unit,
    ) {
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken
        // This is cleared before either path so that an error message from an earlier call does
        // not stay on screen after this save.
        staffBanner = null
        // Without a licensing server or session, the profile is only stored locally.
        if (base.isBlank() || token.isNullOrBlank()) {
            preferences.setMerchantAvatarBase64(avatarBase64)
            preferences.setMerchantPhoneCached(phone)
            // Preferences get the values exactly as passed, but in memory a blank value becomes
            // null; for example, phone "" leaves merchantPhoneCached null.
            merchantAvatarBase64 = avatarBase64?.takeIf { it.isNotBlank() }
            merchantPhoneCached = phone.takeIf { it.isNotBlank() }
            onDone()
            return
        }
        staffBusy = true
        viewModelScope.launch {
            try {
                when (
                    val res = withContext(Dispatchers.IO) {
                        requestMerchantProfileUpdate(
                            base, token,
                            fullName = fullName,
                            businessName = businessName,
                            phone = phone,
                            avatarBase64 = avatarBase64,
                        )
                    }
                ) {
                    is WalletApiResult.Error -> staffBanner = res.message
                    is WalletApiResult.Ok -> {
                        // On success the server's returned profile, not the caller's arguments,
                        // becomes the stored avatar and phone, so whatever the server sends back
                        // is what gets cached.
                        val profile = res.data
                        preferences.setMerchantAvatarBase64(profile.avatarBase64)
                        preferences.setMerchantPhoneCached(profile.phone)
                        merchantAvatarBase64 = profile.avatarBase64
                        merchantPhoneCached = profile.phone
                        withContext(Dispatchers.IO) {
                            syncProfileSideEffects(profile)
                        }
                        // This runs only after the side-effect hook has finished on the IO
                        // dispatcher. onDone is reached only here on the remote path, and an Error
                        // result sets staffBanner without calling it.
                        refreshFromStore()
                        statusBanner = "Profile updated cleanly."
                        onDone()
                    }
                }
            } finally {
                // Because this is in a finally block, the busy flag drops even if the request
                // throws or the coroutine is cancelled.
                staffBusy = false
            }
        }
    }

    /** Hook run on the IO dispatcher after a profile update succeeds. Default no-op. */
    internal var syncProfileSideEffects: (RemoteMerchantProfile) -> Unit = {}

    fun loadStaffTeam() {
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        // Unlike saveMerchantProfile, a missing token or base URL makes this a silent no-op.
        // staffBusy is never raised, staffBanner is left as it was, and staffTeam is unchanged.
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        staffBusy = true
        viewModelScope.launch {
            try {
                when (
                    val res = withContext(Dispatchers.IO) {
                        fetchStaffTeam(base, token)
                    }
                ) {
                    is WalletApiResult.Ok -> staffTeam = res.data
                    is WalletApiResult.Error -> staffBanner = res.message
                }
            } finally {
                staffBusy = false
            }
        }
    }

    fun inviteStaffMember(
        fullName: String,
        email: String,
        phone: String,
        role: String,
        initialPassword: String?,
        customPermissions: Set<String>? = null,
        allowedDeviceFingerprints: Set<String> = emptySet(),
        enableOperatorLogin: Boolean = true,
        operatorPin: String? = null,
        onCreated: () -> Unit = {},
    ) {
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        staffBusy = true
        staffBanner = null
        // All three one-time invite values are cleared before the request, so a failed invite
        // never shows credentials left over from the previous invite.
        staffInviteTempPassword = null
        staffInviteOperatorCode = null
        staffInviteTempOperatorPin = null
        viewModelScope.launch {
            try {
                when (
                    val res = withContext(Dispatchers.IO) {
                        createStaffMember(
                            base, token,
                            fullName = fullName,
                            email = email,
                            phone = phone,
                            role = role,
                            initialPassword = initialPassword,
                            customPermissions = customPermissions,
                            allowedDeviceFingerprints = allowedDeviceFingerprints,
                            enableOperatorLogin = enableOperatorLogin,
                            operatorPin = operatorPin,
                        )
                    }
                ) {
                    is WalletApiResult.Ok -> {
                        val outcome = res.data
                        // The new member is added to the in-memory team instead of reloading it
                        // through loadStaffTeam.
                        staffTeam = staffTeam + outcome.member
                        staffInviteTempPassword = outcome.temporaryPassword
                        staffInviteOperatorCode = outcome.operatorLoginCode
                        staffInviteTempOperatorPin = outcome.temporaryOperatorPin
                        // The banner shows the role's name property as written, next to the
                        // member's full name.
                        staffBanner = "${outcome.member.fullName} added (${outcome.member.role.name})."
                        onCreated()
                    }
                    is WalletApiResult.Error -> staffBanner = res.message
                }
            } finally {
                staffBusy = false
            }
        }
    }
}
