/*
 * Holds the sale screen's view model, whose companion gathers pure helpers that work only on their
 * arguments. These helpers update a wallet snapshot after a tier-1 KYC result, check a transaction
 * PIN, pick the visible wallet accounts and a default transfer pair, and resolve drawer
 * destinations by role. activeWalletAccounts is the shared rule: filterScopedHierarchy and
 * defaultTransferAccountIds both build on its list, which always starts with the main account. The
 * private classes carry the result of recording a sale and of a cradle card sale.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.Locale
import kotlinx.coroutines.Deferred
import ng.com.gwabs.merchant.data.CashierRole
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.tms.MerchantDeviceItem
import ng.com.gwabs.merchant.tms.MerchantSubAccountItem
import ng.com.gwabs.merchant.tms.MerchantWalletHierarchySnapshot
import ng.com.gwabs.merchant.tms.MerchantWalletSnapshot
import ng.com.gwabs.merchant.tms.Tier1KycOutcome
import ng.com.gwabs.softpos.sdk.TxnResult

/**
 * The helpers below keep no state, so they can be called without an instance.
 */
class SaleViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        fun applyTier1Outcome(
            current: MerchantWalletSnapshot?,
            outcome: Tier1KycOutcome,
        ): MerchantWalletSnapshot? {
            // A null snapshot gives null, and the outcome is dropped.
            if (current == null) return null
            val approved =
                outcome.submissionStatus.equals("APPROVED", ignoreCase = true) ||
                    outcome.submissionStatus.equals("APPROVED_AUTO", ignoreCase = true)
            // Only an approved outcome on a TIER_0 wallet takes effectiveTier exactly as given;
            // any other case keeps the current tier when effectiveTier is blank, e.g. TIER_1 with
            // a pending outcome and blank tier stays TIER_1.
            val newTier =
                if (approved && current.kycTier.equals("TIER_0", ignoreCase = true)) {
                    outcome.effectiveTier
                } else {
                    outcome.effectiveTier.ifBlank { current.kycTier }
                }
            // A limit that is null, zero or negative keeps the current value, so an outcome with
            // singleLimitMinor 0 leaves the existing single limit in place.
            return current.copy(
                kycTier = newTier,
                kybStatus = outcome.submissionStatus.ifBlank { current.kybStatus },
                singleLimitMinor = outcome.singleLimitMinor?.takeIf { it > 0L } ?: current.singleLimitMinor,
                dailyLimitMinor = outcome.dailyLimitMinor?.takeIf { it > 0L } ?: current.dailyLimitMinor,
            )
        }

        /** Credential updates (password / 2FA) that should clear the remote session. */
        fun shouldClearRemoteSessionOnCredentialUpdate(
            passwordChanged: Boolean,
            twoFaChanged: Boolean,
        ): Boolean = passwordChanged || twoFaChanged

        /**
         * Returns null when the PIN is accepted, otherwise a message to show.
         */
        fun validateTransactionPin(pin: String): String? {
            val clean = pin.trim()
            // The check runs on the trimmed text, so " 2468 " passes while 5 digits or any
            // non-digit fails.
            if (!clean.matches(Regex("^(\\d{4}|\\d{6})$"))) {
                return "Transaction PIN must be exactly 4 or 6 digits."
            }
            val weak =
                setOf(
                    "0000", "1111", "2222", "3333", "4444", "5555", "6666", "7777", "8888", "9999",
                    "1234", "4321", "0123", "2580", "1122",
                    "000000", "111111", "222222", "123456", "654321", "012345",
                )
            // Only exact matches with this list are refused; "1357" is accepted.
            if (clean in weak) {
                return "Choose a stronger PIN (avoid repeated or sequential digits)."
            }
            return null
        }

        /**
         * The main account followed by the visible sub-accounts. A DEVICE-scoped account
         * with no available or pending balance shows only once the device list is loaded
         * and its fingerprint matches one of the bound devices; while the device list is
         * not loaded, DEVICE-scoped accounts stay visible.
         */
        fun activeWalletAccounts(
            hierarchy: MerchantWalletHierarchySnapshot?,
            devices: List<MerchantDeviceItem> = emptyList(),
            devicesLoaded: Boolean = devices.isNotEmpty(),
        ): List<MerchantSubAccountItem> {
            // devicesLoaded defaults to devices.isNotEmpty(), so an empty list counts as not
            // loaded unless the caller passes true.
            if (hierarchy == null) return emptyList()
            // Normalised fingerprints of the devices currently bound.
            val boundFingerprints =
                devices
                    .filter { it.status.equals("BOUND", ignoreCase = true) }
                    .map { it.fingerprint.trim().lowercase(Locale.ROOT) }
                    .toSet()
            // The branches are tried in order: accounts that are not DEVICE-scoped are always
            // kept, and a funded device account is kept whether or not it is bound. A blank
            // fingerprint never matches.
            val subs =
                hierarchy.subAccounts.filter { sub ->
                    when {
                        !sub.scopeType.equals("DEVICE", ignoreCase = true) -> true
                        sub.availableMinor > 0L || sub.pendingMinor > 0L -> true
                        !devicesLoaded -> true
                        else -> {
                            val fp = sub.deviceFingerprint?.trim()?.lowercase(Locale.ROOT).orEmpty()
                            fp.isNotEmpty() && fp in boundFingerprints
                        }
                    }
                }
            // The main account is never filtered and always comes first.
            return listOf(hierarchy.mainAccount) + subs
        }

        /** The hierarchy with its sub-account list reduced to the visible sub-accounts. */
        internal fun filterScopedHierarchy(
            hierarchy: MerchantWalletHierarchySnapshot,
            devices: List<MerchantDeviceItem>,
            devicesLoaded: Boolean,
        ): MerchantWalletHierarchySnapshot {
            // activeWalletAccounts prepends the main account, so it is removed here to keep only
            // sub-accounts; a sub-account sharing the main id is removed too.
            val visible =
                activeWalletAccounts(
                    hierarchy = hierarchy,
                    devices = devices,
                    devicesLoaded = devicesLoaded,
                ).filterNot { it.subAccountId == hierarchy.mainAccount.subAccountId }
            return hierarchy.copy(subAccounts = visible)
        }

        /**
         * Source defaults to the highest-balance active account; destination defaults
         * to main if that's not already the source, otherwise to the first other account.
         * With fewer than two active accounts, only a source (if any) is returned.
         */
        fun defaultTransferAccountIds(
            hierarchy: MerchantWalletHierarchySnapshot?,
            devices: List<MerchantDeviceItem> = emptyList(),
        ): Pair<String, String> {
            // With no hierarchy, both ids are empty strings.
            if (hierarchy == null) return "" to ""
            val mainId = hierarchy.mainAccount.subAccountId
            // An empty device list counts as not loaded here, so every DEVICE-scoped account stays
            // eligible.
            val eligible =
                activeWalletAccounts(
                    hierarchy = hierarchy,
                    devices = devices,
                    devicesLoaded = devices.isNotEmpty(),
                )
            val subs = eligible.filterNot { it.subAccountId == mainId }
            // With one eligible account, e.g. only main, the result is (mainId, "").
            if (eligible.size < 2) {
                val only = eligible.firstOrNull()?.subAccountId.orEmpty()
                return only to ""
            }
            // Sorted by available balance descending, with ties broken by lower pending first. For
            // A 500/0, B 500/100 and main 200, A becomes the source.
            val source =
                eligible
                    .sortedWith(
                        compareByDescending<MerchantSubAccountItem> { it.availableMinor }
                            .thenBy { it.pendingMinor },
                    )
                    .first()
            // When main is the source, the destination is the first sub-account in list order;
            // otherwise it is main, as in the A example above.
            val destination = if (source.subAccountId != mainId) hierarchy.mainAccount else subs.first()
            return source.subAccountId to destination.subAccountId
        }

        /**
         * Drawer destinations for the remote role when it is a known role, otherwise for
         * the local [role] (cashier by default), filtered by the enabled services.
         */
        fun visibleDrawerDestinations(
            role: CashierRole?,
            remoteRole: String?,
            remotePermissions: Set<String>? = null,
            useRemotePermissionsDirectly: Boolean = false,
            enabledServices: Collection<String>? = null,
        ): Set<MerchantDestination> {
            // The remote role is trimmed and uppercased with Locale.US; a null or unknown value
            // falls back to the local role, then to CASHIER.
            val effectiveRole =
                when (remoteRole?.trim()?.uppercase(Locale.US)) {
                    "OWNER" -> CashierRole.OWNER
                    "ADMIN" -> CashierRole.ADMIN
                    "SUPERVISOR" -> CashierRole.SUPERVISOR
                    "CASHIER" -> CashierRole.CASHIER
                    else -> role ?: CashierRole.CASHIER
                }
            // Destinations allowed for the role and permissions are then narrowed by the enabled
            // services.
            return AccessPolicy.allowedDestinations(
                role = effectiveRole,
                permissions = remotePermissions,
                useRemotePermissionsDirectly = useRemotePermissionsDirectly,
            ).let { AccessPolicy.filterDestinationsByEnabledServices(it, enabledServices) }
        }

        /**
         * The factory ignores modelClass and always builds a SaleViewModel, cast unchecked to T.
         */
        fun factory(application: Application): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = SaleViewModel(application) as T
            }
    }

    /**
     * An open email 2FA step, keeping the token with both the masked and the full address.
     */
    data class PendingEmail2faChallenge(
        val challengeToken: String,
        val maskedEmail: String,
        val email: String,
    )

    /**
     * Result of storing a sale: stored may be null, and failed with an optional detail marks an
     * unsuccessful record.
     */
    private class RecordedSale(
        val stored: StoredTransaction?,
        val failed: Boolean,
        val failureDetail: String? = null,
    )

    /** Outcome of a card sale run on the cradle, with its recorded sale if any. */
    private class CradleSaleOutcome(
        val result: TxnResult,
        val record: RecordedSale?,
        val detail: String,
        val responseLabel: String,
        val responseCode: String? = null,
        val rrn: String? = null,
        val stan: String? = null,
        val outcomeUnknown: Boolean = false,
        val sessionExpired: Boolean = false,
        val cot: PendingCot? = null,
        val cotJob: Deferred<Result<Boolean>>? = null,
        val telemetryDetail: String? = null,
    )
}
