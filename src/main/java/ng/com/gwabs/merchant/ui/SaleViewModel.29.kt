/*
 * Runs a card sale or refund from an entered amount. charge first checks SDK start-up, the
 * operator session, the amount, the payment gate and refund approval. It then records a fresh
 * attempt reference, shows an in-progress state and re-verifies the session on the IO dispatcher.
 * Purchases go to the first activated route (managed, cradle or teasy), and refunds or unrouted
 * purchases go to the SoftPos SDK. Each route's trace numbers come from its own counter, saved in
 * preferences and guarded by one shared lock.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.TmsProfileType
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.TxnRequest
import ng.com.gwabs.softpos.sdk.TxnType

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    internal val preferences: MerchantPreferences = merchantApp().preferences
    private val tmsLab: TmsLabState = merchantApp().tmsLabState
    private val sdkInitFailure: String? = (application as? MerchantApp)?.sdkInitFailure

    internal var activeAttempt: String? = null
    private var currentIntent: String? = null
    private var lastTapStartedMs = 0L

    internal var refundGrant: SupervisorRequest? = null

    /** Serial override that is only honoured in debug builds; otherwise the device serial is used. */
    internal var cradleSerialOverride: String? = null
    private fun paymentSerialOverride(): String? = if (BuildConfig.DEBUG) cradleSerialOverride else null

    private fun paymentPrepOrigin(id: DeviceIdentityInfo): String =
        prepOriginOf(cradleBaseUrl, paymentSerialOverride(), id.deviceSerial)

    /**
     * Returns a token only when the cached prep result is a cradle staging profile whose card key
     * id is not "pending", was prepared for the same origin this payment would use, and holds a
     * non-blank token. Any other case gives null.
     */
    private fun paymentSessionToken(id: DeviceIdentityInfo): String? {
        val prep = tmsLab.prepResult ?: return null
        if (prep.profileType != TmsProfileType.CRADLE_STAGING || prep.cardKeyId == "pending") return null
        // Comparing origins stops a token prepared for another base URL or serial from being
        // reused, for example after the debug serial override changes.
        if (tmsLab.prepOrigin != paymentPrepOrigin(id)) return null
        return prep.sessionToken?.takeIf { it.isNotBlank() }
    }

    fun charge(activity: Activity) {
        if (sdkInitFailure != null) return
        val sessionActor = ensureActiveSession() ?: return
        val s = state as? SaleState.EnterAmount ?: return
        if (s.amountMinor <= 0) return
        val amount = s.amountMinor
        // A true result from requestRefundApproval ends the call before any attempt state is
        // touched.
        if (!canAttemptPayment || requestRefundApproval()) return

        val type = if (refund) TxnType.REFUND else TxnType.PURCHASE
        // The refund grant and the PIN flag are used up here, before the coroutine starts, so each
        // one applies to a single attempt.
        refundGrant = null
        val pin = requirePin
        requirePin = false
        // The same reference is the merchant reference for every route and the value of
        // activeAttempt, which ties callbacks to this attempt.
        val reference = UUID.randomUUID().toString()
        currentIntent = null
        activeAttempt = reference
        lastTapStartedMs = SystemClock.elapsedRealtime()

        state = SaleState.InProgress(amount, "Starting…")
        viewModelScope.launch {
            val verified =
                withContext(Dispatchers.IO) { sessionActor.verifiedSession(emptyList()) }
            // If verification fails, amount entry is restored with the same amount so the cashier
            // does not retype it, and the session is locked.
            if (verified == null) {
                state = SaleState.EnterAmount(amount)
                lockSessionInternal("Operator account is no longer active.")
                return@launch
            }
            val (cashierSnapshot, terminalStatus) = verified
            // Refund availability is checked only after verification, so the banner replaces the
            // in-progress state.
            if (type == TxnType.REFUND && !refundAvailable) {
                state = SaleState.EnterAmount(amount)
                statusBanner = "This terminal has no advertised refund service."
                return@launch
            }
            // Order sets priority: managed beats cradle and cradle beats teasy. Refunds skip all
            // three and always reach SoftPos.
            if (managedActivated && type == TxnType.PURCHASE) {
                chargeViaGwabsManaged(
                    activity,
                    reference,
                    amount,
                    pin,
                    cashierSnapshot,
                    terminalStatus,
                )
                return@launch
            }
            if (cradleActivated && type == TxnType.PURCHASE) {
                chargeViaCradle(
                    activity,
                    reference,
                    amount,
                    pin,
                    cashierSnapshot,
                    terminalStatus,
                )
                return@launch
            }
            if (teasyActivated && type == TxnType.PURCHASE) {
                chargeViaTeasy(
                    activity,
                    reference,
                    amount,
                    pin,
                    cashierSnapshot,
                    terminalStatus,
                )
                return@launch
            }
            SoftPos.startTransaction(
                activity,
                TxnRequest(
                    amountMinor = amount,
                    merchantReference = reference,
                    type = type,
                    requirePin = pin,
                ),
                chargeTxnListener(reference, amount, type, cashierSnapshot, terminalStatus),
            )
        }
    }

    internal fun merchantApp(): MerchantApp = getApplication<Application>() as MerchantApp

    private companion object {
        private val TRACE_DATE = DateTimeFormatter.ofPattern("MMdd")
    }

    /**
     * One lock serialises the read, increment and write of every trace counter, so two callers
     * never get the same number.
     */
    private val traceLock = Any()

    /**
     * A stored value outside 1..999999 reseeds from the time of day. For example, a value of 0 at
     * 10:00:00 gives 36000+1 = 36001 and stan "036001", and on 7 March the result is ("036001",
     * "0307036001"). A value of 999999 wraps to 1.
     */
    internal fun nextManagedTrace(): Pair<String, String> = synchronized(traceLock) {
        val last = preferences.managedStan
        val next = when {
            last !in 1 until 1_000_000 -> LocalTime.now().toSecondOfDay() + 1
            last >= 999_999 -> 1
            else -> last + 1
        }
        preferences.managedStan = next
        val stan = "%06d".format(Locale.US, next)
        stan to LocalDate.now().format(TRACE_DATE) + stan
    }

    /**
     * Same sequence as the managed trace, but it keeps its own counter, so cradle numbers run
     * independently.
     */
    internal fun nextCradleTrace(): Pair<String, String> = synchronized(traceLock) {
        val last = preferences.cradleStan
        val next = when {
            last !in 1 until 1_000_000 -> LocalTime.now().toSecondOfDay() + 1
            last >= 999_999 -> 1
            else -> last + 1
        }
        preferences.cradleStan = next
        val stan = "%06d".format(Locale.US, next)
        stan to LocalDate.now().format(TRACE_DATE) + stan
    }

    /**
     * Teasy keeps a third independent counter with the same reseed and wrap rules.
     */
    internal fun nextTeasyTrace(): Pair<String, String> = synchronized(traceLock) {
        val last = preferences.teasyStan
        val next = when {
            last !in 1 until 1_000_000 -> LocalTime.now().toSecondOfDay() + 1
            last >= 999_999 -> 1
            else -> last + 1
        }
        preferences.teasyStan = next
        val stan = "%06d".format(Locale.US, next)
        stan to LocalDate.now().format(TRACE_DATE) + stan
    }

    /**
     * Returns null when no accessibility service is enabled. Otherwise it returns a message naming
     * each enabled service, separated by commas.
     */
    internal fun accessibilityHint(): String? {
        val enabled = enabledAccessibilityServiceLabels(getApplication<Application>())
        if (enabled.isEmpty()) return null
        return "Accessibility services are switched on (${enabled.joinToString()}). " +
            "Turn them off in Settings → Accessibility to take payments."
    }

}
