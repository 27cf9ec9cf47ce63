/*
 * Persists merchant settings in one private SharedPreferences file, each property reading its key
 * on every get and writing it on every set, so nothing is cached in memory and all instances see
 * the same values. Most writes use apply(), which returns before the disk write, while the three
 * STAN sequence counters use commit(). Newer nullable strings are stored as an empty string when
 * cleared and read back as null when blank, so the key stays present. Some getters normalise or
 * derive values: theme and language fall back to defaults, and the active processor follows cradle
 * activation until it is set. migrateCradleInputs relies on that key presence so its fill-in runs
 * only once.
 */
package ng.com.gwabs.merchant.output

import android.content.Context

class MerchantPreferences(context: Context) {
    /**
     * Taking applicationContext means an Activity passed in is not retained by this object, and
     * every instance opens the same "merchant_settings" file.
     */
    private val prefs = context.applicationContext.getSharedPreferences("merchant_settings", Context.MODE_PRIVATE)

    var darkMode: Boolean
        get() = prefs.getBoolean("dark", true)
        set(value) = prefs.edit().putBoolean("dark", value).apply()

    var soundbox: Boolean
        get() = prefs.getBoolean("soundbox", true)
        set(value) = prefs.edit().putBoolean("soundbox", value).apply()

    /**
     * Defaults to "CARD", and any stored string is returned as it is, without checking it against
     * a set of rails.
     */
    var rail: String
        get() = prefs.getString("rail", "CARD") ?: "CARD"
        set(value) = prefs.edit().putString("rail", value).apply()

    /**
     * Setting null through putString removes the key, so the getter then returns its null default;
     * the tms_* and cradle_* strings below behave the same way.
     */
    var printer: String?
        get() = prefs.getString("printer", null)
        set(value) = prefs.edit().putString("printer", value).apply()

    var tmsProfile: String?
        get() = prefs.getString("tms_profile", null)
        set(value) = prefs.edit().putString("tms_profile", value).apply()

    var tmsBaseUrl: String?
        get() = prefs.getString("tms_base_url", null)
        set(value) = prefs.edit().putString("tms_base_url", value).apply()

    var tmsCradleSerial: String?
        get() = prefs.getString("tms_cradle_serial", null)
        set(value) = prefs.edit().putString("tms_cradle_serial", value).apply()

    var tmsAmountNaira: String?
        get() = prefs.getString("tms_amount_naira", null)
        set(value) = prefs.edit().putString("tms_amount_naira", value).apply()

    /**
     * Also read by activeProcessor and migrateCradleInputs, so changing it alters what those
     * derive.
     */
    var cradleActivated: Boolean
        get() = prefs.getBoolean("cradle_activated", false)
        set(value) = prefs.edit().putBoolean("cradle_activated", value).apply()

    var cradleTerminalId: String?
        get() = prefs.getString("cradle_tid", null)
        set(value) = prefs.edit().putString("cradle_tid", value).apply()

    var cradleMerchantId: String?
        get() = prefs.getString("cradle_mid", null)
        set(value) = prefs.edit().putString("cradle_mid", value).apply()

    var cradleMerchantName: String?
        get() = prefs.getString("cradle_merchant_name", null)
        set(value) = prefs.edit().putString("cradle_merchant_name", value).apply()
    /** Printer paper width in mm. Default 58. */
    var paperWidthMm: Int
        get() = prefs.getInt("paper_width_mm", 58)
        set(value) = prefs.edit().putInt("paper_width_mm", value).apply()

    /** Whether biometric unlock is enabled. Default true. */
    var biometricUnlockEnabled: Boolean
        get() = prefs.getBoolean("biometric_unlock_enabled", true)
        set(value) = prefs.edit().putBoolean("biometric_unlock_enabled", value).apply()

    /** Whether unlocking is required again when the app resumes. */
    var requireUnlockOnResume: Boolean
        get() = prefs.getBoolean("require_unlock_on_resume", false)
        set(value) = prefs.edit().putBoolean("require_unlock_on_resume", value).apply()

    /** Whether a transaction PIN has been configured. */
    var transactionPinConfigured: Boolean
        get() = prefs.getBoolean("tx_pin_configured", false)
        set(value) = prefs.edit().putBoolean("tx_pin_configured", value).apply()

    /** UI theme mode: SYSTEM/DARK/LIGHT; unknown values fall back to LIGHT. */
    var themeMode: String
        get() {
            // The return inside let leaves the getter. Matching is case-sensitive, so a stored
            // "dark" or "AUTO" yields "LIGHT", and the setter stores whatever it is given.
            prefs.getString("theme_mode", "LIGHT")?.let { if (it in setOf("SYSTEM", "DARK", "LIGHT")) return it }
            return "LIGHT"
        }
        set(value) = prefs.edit().putString("theme_mode", value).apply()

    /** Optional local Cradle base URL override. */
    var cradleBaseUrl: String?
        get() = prefs.getString("cradle_base_url", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("cradle_base_url", value ?: "").apply()

    /** Optional local Cradle device serial override. */
    var cradleSerialOverride: String?
        get() = prefs.getString("cradle_serial_override", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("cradle_serial_override", value ?: "").apply()

    /** Whether the Cradle terminal was deactivated manually. */
    var cradleManuallyDeactivated: Boolean
        get() = prefs.getBoolean("cradle_manually_deactivated", false)
        set(value) = prefs.edit().putBoolean("cradle_manually_deactivated", value).apply()

    /** Cradle STAN sequence; written synchronously. */
    var cradleStan: Int
        get() = prefs.getInt("cradle_stan_seq", 0)
        set(value) { prefs.edit().putInt("cradle_stan_seq", value).commit() }

    /** App language (EN/AR/FR/SW), stored uppercase; unknown values fall back to EN. */
    var appLanguage: String
        get() {
            // Uppercasing on read lets a value stored in any case match: "fr" reads as "FR", while
            // "DE" is not in the set and reads as "EN".
            val raw = prefs.getString("app_language", "EN")?.uppercase()
            return raw?.takeIf { it in setOf("EN", "AR", "FR", "SW") } ?: "EN"
        }
        set(value) = prefs.edit().putString("app_language", value.uppercase()).apply()

    /** Email used for biometric quick login, stored trimmed and lowercase. */
    var biometricQuickLoginEmail: String?
        get() = prefs.getString("biometric_quick_login_email", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("biometric_quick_login_email", (value ?: "").trim().lowercase()).apply()

    /** Active payment processor; when unset, CRADLE if the cradle is activated, else NONE. */
    var activeProcessor: String
        get() = prefs.getString("active_processor", null)?.takeIf { it.isNotBlank() } ?: if (cradleActivated) "CRADLE" else "NONE"
        set(value) = prefs.edit().putString("active_processor", value).apply()

    /**
     * Clearing stores "" rather than removing the key, and the getter maps blank back to null; the
     * managed_* and teasy_* strings below follow the same pattern.
     */
    var managedInternalTid: String?
        get() = prefs.getString("managed_internal_tid", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("managed_internal_tid", value ?: "").apply()

    var managedLogicalSerial: String?
        get() = prefs.getString("managed_logical_serial", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("managed_logical_serial", value ?: "").apply()

    var managedMerchantId: String?
        get() = prefs.getString("managed_mid", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("managed_mid", value ?: "").apply()

    var managedMerchantName: String?
        get() = prefs.getString("managed_merchant_name", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("managed_merchant_name", value ?: "").apply()

    var managedConnectorId: String?
        get() = prefs.getString("managed_connector_id", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("managed_connector_id", value ?: "").apply()

    /**
     * commit() writes to disk before returning, so the stored sequence is on disk as soon as a set
     * finishes. Callers read, change and write this value themselves, because there is no
     * increment here.
     */
    var managedStan: Int
        get() = prefs.getInt("managed_stan_seq", 0)
        set(value) { prefs.edit().putInt("managed_stan_seq", value).commit() }

    var teasyBaseUrl: String?
        get() = prefs.getString("teasy_base_url", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("teasy_base_url", value ?: "").apply()

    var teasyApiKey: String?
        get() = prefs.getString("teasy_api_key", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("teasy_api_key", value ?: "").apply()

    var teasyTerminalId: String?
        get() = prefs.getString("teasy_tid", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("teasy_tid", value ?: "").apply()

    var teasyMerchantId: String?
        get() = prefs.getString("teasy_mid", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("teasy_mid", value ?: "").apply()

    var teasyMerchantName: String?
        get() = prefs.getString("teasy_merchant_name", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("teasy_merchant_name", value ?: "").apply()

    var teasyRequirePin: Boolean
        get() = prefs.getBoolean("teasy_require_pin", false)
        set(value) = prefs.edit().putBoolean("teasy_require_pin", value).apply()

    /**
     * Uses the same synchronous write as cradleStan and managedStan.
     */
    var teasyStan: Int
        get() = prefs.getInt("teasy_stan_seq", 0)
        set(value) { prefs.edit().putInt("teasy_stan_seq", value).commit() }

    /** Last merchant email, stored trimmed and lowercase. */
    var lastMerchantEmail: String?
        get() = prefs.getString("last_merchant_email", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("last_merchant_email", (value ?: "").trim().lowercase()).apply()

    /** Email entered at signup that is still pending, stored trimmed and lowercase. */
    var pendingSignupEmail: String?
        get() = prefs.getString("pending_signup_email", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("pending_signup_email", (value ?: "").trim().lowercase()).apply()

    /** Whether email 2FA is enabled for the last merchant email. Default true. */
    var lastMerchantEmail2faEnabled: Boolean
        get() = prefs.getBoolean("last_merchant_email_2fa", true)
        set(value) = prefs.edit().putBoolean("last_merchant_email_2fa", value).apply()

    /** Merchant avatar image as Base64. */
    var merchantAvatarBase64: String?
        get() = prefs.getString("merchant_avatar_b64", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("merchant_avatar_b64", value ?: "").apply()

    /** Cached merchant phone number. */
    var merchantPhoneCached: String?
        get() = prefs.getString("merchant_phone_cached", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("merchant_phone_cached", value ?: "").apply()

    /** Auto-print receipt on approval. Default true. */
    var autoPrintOnApproval: Boolean
        get() = prefs.getBoolean("auto_print_on_approval", true)
        set(value) = prefs.edit().putBoolean("auto_print_on_approval", value).apply()

    /** Removes legacy pending-withdraw keys if any of them is present. */
    fun clearLegacyPendingWithdrawKeys() {
        // Checking presence first means no edit is started when none of the keys exists.
        if (
            prefs.contains("pending_withdraw_key") ||
            prefs.contains("pending_withdraw_amount_minor") ||
            prefs.contains("pending_withdraw_email")
        ) {
            // All three keys are removed in one edit, even when only one of them is present.
            prefs.edit()
                .remove("pending_withdraw_key")
                .remove("pending_withdraw_amount_minor")
                .remove("pending_withdraw_email")
                .apply()
        }
    }

    /** Caches an account id under the trimmed, lowercase email. */
    fun saveAccountIdForEmail(email: String, accountId: String) {
        val norm = email.trim().lowercase()
        // A blank email or id writes nothing, so an earlier entry for that email is kept.
        if (norm.isBlank() || accountId.isBlank()) return
        prefs.edit().putString("acct_id_$norm", accountId).apply()
    }

    fun accountIdForEmail(email: String): String? {
        val norm = email.trim().lowercase()
        if (norm.isBlank()) return null
        // Returns null for a missing or blank stored id, and for a blank email without reading at
        // all.
        return prefs.getString("acct_id_$norm", null)?.takeIf { it.isNotBlank() }
    }

    /**
     * Fills in the active processor and the Cradle base URL / serial overrides when unset,
     * taking the HTTPS TMS base URL and TMS serial if the cradle is activated.
     */
    fun migrateCradleInputs() {
        // One editor collects both fill-ins so they are written together by a single apply().
        val edit = prefs.edit()
        var needsCommit = false
        // Runs only when the key has never been written, so an explicit "NONE" or blank value
        // already stored is kept.
        if (!prefs.contains("active_processor") && cradleActivated) {
            edit.putString("active_processor", "CRADLE")
            needsCommit = true
        }
        // If either override key is missing, both are rewritten, which can replace an override
        // already set for the other one.
        if (!prefs.contains("cradle_base_url") || !prefs.contains("cradle_serial_override")) {
            val newUrl = if (cradleActivated) tmsBaseUrl?.takeIf { it.startsWith("https://") } ?: "" else ""
            val newSerial = if (cradleActivated) tmsCradleSerial ?: "" else ""
            edit.putString("cradle_base_url", newUrl)
            edit.putString("cradle_serial_override", newSerial)
            needsCommit = true
        }
        // Nothing is written when both key groups were already present.
        if (needsCommit) edit.apply()
    }
}
