/*
 * Runs a managed-switch card sale and turns it into one CradleSaleOutcome with receipt text and a
 * ledger record. authorizeManagedSale first writes the attempt to the domain ledger and stops
 * before any network call if that fails. It then takes an optional GPS fix and calls the adapter.
 * A thrown call is passed to recordManagedFailure, while an outcome-unknown or a normal
 * approve/decline answer is recorded inline. Every path stores its result with runCatching, so a
 * ledger failure never throws; it only marks the RecordedSale as failed.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.MerchantDomainService
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.tms.DeviceGpsProvider
import ng.com.gwabs.merchant.tms.GwabsManagedSwitchAdapter
import ng.com.gwabs.merchant.tms.IsoResponseCodes
import ng.com.gwabs.merchant.tms.ManagedSwitchApiException
import ng.com.gwabs.merchant.tms.NonPciDeclineTelemetry
import ng.com.gwabs.softpos.sdk.CardTransactionDetails
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.TxnResult

/**
 * Each sale call blocks the calling thread. Only the geo-fix update is posted to viewModelScope.
 */
class SaleViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * Persisted transaction, or the failed-save state when the ledger write did not happen.
     */
    private class RecordedSale(
        val stored: StoredTransaction?,
        val failed: Boolean,
        val failureDetail: String? = null,
    )

    /**
     * The attempt is written to the ledger before the switch is called, so a record exists
     * whatever the switch does. The method returns rather than throws on every failure path.
     */
    private fun authorizeManagedSale(
        host: MerchantApp,
        adapter: GwabsManagedSwitchAdapter,
        reference: String,
        amountKobo: Long,
        payload: EncryptedTransactionPayload,
        cashier: CashierAccount,
        baseUrl: String,
        sessionToken: String,
        accountType: String,
        txMode: String,
    ): CradleSaleOutcome {
        /**
         * An exception from obtainDomain becomes null, which leads to the early return below.
         */
        val domain = runCatching { host.obtainDomain() }.getOrNull()
        val queuedTxn = domain?.let { svc ->
            runCatching {
                svc.recordCardAttempt(
                    reference = reference,
                    amountKobo = amountKobo,
                    currencyCode = "566",
                    recordedBy = cashier,
                    terminalId = payload.terminalId,
                    merchantId = payload.merchantId,
                    maskedPan = payload.maskedPan,
                    rrn = payload.rrn,
                    stan = payload.stan,
                    cardScheme = payload.cardScheme,
                    aid = payload.aid,
                    cvmPerformed = payload.cvmPerformed,
                    applicationLabel = payload.applicationLabel,
                )
            }.getOrNull()
        }

        /**
         * Returning here means authorize is never reached, so no request leaves the terminal and
         * the receipt can say nothing was charged.
         */
        if (domain == null || queuedTxn == null) {
            return CradleSaleOutcome(
                cardResult = TxnResult.Error(reference, ErrorCode.INTERNAL),
                recorded = null,
                receiptDetail = "The terminal could not save this payment attempt, so it was not sent. " +
                    "Nothing was charged. Check device storage and try again.",
                receiptStatus = "NOT SENT · Ledger unavailable",
            )
        }

        // Best-effort GPS fix; the sale goes on without one.
        val capturedGeo = runCatching { DeviceGpsProvider.captureFreshFix(host) }.getOrNull()
        if (capturedGeo != null) {
            // The fix is handed to the main dispatcher. With immediate, it runs inline if already
            // on main and is otherwise queued; authorize does not wait for it.
            viewModelScope.launch(Dispatchers.Main.immediate) { setLastCapturedGeoFix(capturedGeo) }
        }
        /**
         * Wrapping the call keeps the throwable so recordManagedFailure can classify it instead of
         * letting it escape.
         */
        val switchAttempt = runCatching {
            adapter.authorize(
                baseUrl = baseUrl,
                sessionToken = sessionToken,
                payload = payload,
                accountType = accountType,
                cashierId = cashier.id,
                cashierName = cashier.name,
                capturedGeo = capturedGeo,
                txMode = txMode,
            )
        }
        val switchResult = switchAttempt.getOrNull()
        /**
         * A thrown authorize call reaches recordManagedFailure with its exception. A null result
         * with no exception passes a null error, which that method treats as an unknown outcome.
         */
        if (switchResult == null) {
            return recordManagedFailure(
                domain, switchAttempt.exceptionOrNull(), reference, amountKobo, payload, cashier,
            )
        }

        /**
         * A blank connector id counts as no route. For example, "" becomes null, so no gateway
         * route is stored.
         */
        val connectorId = switchResult.connectorId?.takeIf { it.isNotBlank() }
        /**
         * An uncertain switch answer is recorded as an error with fallbackOutcomeUnknown set, and
         * no response code is stored.
         */
        if (switchResult.outcomeUnknown) {
            // Blank switch values fall back to the payload. For example, a switch rrn of "" uses
            // payload.rrn for the receipt and the ledger.
            val rrnForReversal = switchResult.rrn.ifBlank { payload.rrn }
            val stanForReversal = switchResult.stan.ifBlank { payload.stan }
            val unknownDetail =
                "Payment status unknown — do not retry. Check switch status using RRN $rrnForReversal before charging again."
            val unknownResult = TxnResult.Error(
                reference = reference,
                errorCode = ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING,
            )
            val stored = runCatching {
                domain.recordTransactionResult(
                    reference = reference,
                    amountKobo = amountKobo,
                    currencyCode = "566",
                    txnType = "PURCHASE",
                    recordedBy = cashier,
                    terminalId = payload.terminalId,
                    merchantId = payload.merchantId,
                    result = unknownResult,
                    fallbackRrn = rrnForReversal,
                    fallbackStan = stanForReversal,
                    fallbackOutcomeUnknown = true,
                    maskedPan = switchResult.maskedPan ?: payload.maskedPan,
                    gatewayRoute = connectorId,
                )
            }.getOrNull()
            // This branch returns the raw switch responseCode, while the normal path below returns
            // the normalised info.code.
            return CradleSaleOutcome(
                cardResult = unknownResult,
                recorded = RecordedSale(stored, failed = (stored == null), failureDetail = unknownDetail),
                receiptDetail = unknownDetail,
                receiptStatus = "OUTCOME UNKNOWN · Verify with switch",
                responseCode = switchResult.responseCode,
                rrn = rrnForReversal,
                stan = stanForReversal,
                outcomeUnknown = true,
            )
        }

        val rrn = switchResult.rrn.ifBlank { payload.rrn }
        val stan = switchResult.stan.ifBlank { payload.stan }
        /**
         * A connector id "X" gives " · X", which is appended to both the status label and the
         * approval text; null gives "".
         */
        val rail = connectorId?.let { " · $it" } ?: ""
        val info = IsoResponseCodes.describe(switchResult.responseCode, switchResult.responseMessage)
        /**
         * With info.code "05" and rail " · X", the label reads "RC 05 · <title> · X".
         */
        val statusLabel = "RC ${info.code} · ${info.title}$rail"
        val detail = if (switchResult.approved) {
            "Transaction approved$rail"
        } else {
            IsoResponseCodes.formatDetailedMessage(switchResult.responseCode, switchResult.responseMessage)
        }
        /**
         * Telemetry text is built only for declines; approvals leave it null.
         */
        val telemetryDetail = if (switchResult.approved) {
            null
        } else {
            NonPciDeclineTelemetry.format(info.code, payload)
        }

        /**
         * readAtEpochSeconds truncates milliseconds. For example, 1700000123456 ms becomes
         * 1700000123 s.
         */
        val cardDetails = CardTransactionDetails(
            cardScheme = payload.cardScheme,
            aid = payload.aid,
            cvmPerformed = payload.cvmPerformed,
            applicationLabel = payload.applicationLabel,
            readAtEpochSeconds = System.currentTimeMillis() / 1000,
        )
        /**
         * The switch's masked PAN takes priority, and the payload's is used when the switch sends
         * none.
         */
        val maskedPan = switchResult.maskedPan ?: payload.maskedPan
        val cardResult = if (switchResult.approved) {
            TxnResult.Approved(
                reference = reference,
                maskedPan = maskedPan,
                authCode = switchResult.authCode.orEmpty(),
                rrn = rrn,
                details = cardDetails,
            )
        } else {
            // The decline code is the normalised info.code, matching the code stored in the
            // ledger.
            TxnResult.Declined(
                reference = reference,
                maskedPan = maskedPan,
                declineCode = info.code,
                details = cardDetails,
            )
        }
        /**
         * getOrElse { null } behaves like getOrNull here. Any exception from the ledger write
         * yields null.
         */
        val stored = runCatching {
            domain.recordTransactionResult(
                reference = reference,
                amountKobo = amountKobo,
                currencyCode = "566",
                txnType = "PURCHASE",
                recordedBy = cashier,
                terminalId = payload.terminalId,
                merchantId = payload.merchantId,
                result = cardResult,
                fallbackRrn = rrn,
                fallbackStan = stan,
                fallbackResponseCode = info.code,
                reversalPending = false,
                gatewayRoute = connectorId,
            )
        }.getOrElse { null }
        /**
         * When the save fails, the real cardResult is still returned. The failure detail repeats
         * the verdict, RC and RRN so the cashier can note them by hand.
         */
        val recorded = if (stored == null) {
            val terminalWord = if (switchResult.approved) "APPROVED" else "DECLINED"
            RecordedSale(
                stored = null,
                failed = true,
                failureDetail = "Switch answered $terminalWord (RC ${info.code}, RRN $rrn) but the terminal could not save it. Write this down and verify before charging again.",
            )
        } else {
            RecordedSale(stored = stored, failed = false)
        }
        return CradleSaleOutcome(
            cardResult = cardResult,
            recorded = recorded,
            receiptDetail = detail,
            receiptStatus = statusLabel,
            responseCode = info.code,
            rrn = rrn,
            stan = stan,
            telemetryDetail = telemetryDetail,
        )
    }

    /**
     * Classifies a failed or empty authorize call into receipt text, an ErrorCode and a status
     * label, then records it. The transportUnknown test comes first in every when block, so an
     * uncertain error always reports an unknown outcome, whatever its code.
     */
    private fun recordManagedFailure(
        domain: MerchantDomainService,
        error: Throwable?,
        reference: String,
        amountKobo: Long,
        payload: EncryptedTransactionPayload,
        cashier: CashierAccount,
    ): CradleSaleOutcome {
        // No error at all, or an error the switch flags as uncertain, leaves the charge outcome unknown.
        val apiEx = error as? ManagedSwitchApiException
        // A null error counts as unknown, as does a ManagedSwitchApiException with uncertain set.
        // An exception of any other type counts as a definite failure.
        val transportUnknown =
            error == null ||
                (apiEx != null && apiEx.uncertain)
        val unknownMessage =
            "Payment status unknown — do not retry. Check switch status using RRN ${payload.rrn} before charging again."
        // Host message, with guidance for geofence and GPS faults; generic copy when no host error came back.
        val failureDetail = when {
            transportUnknown -> unknownMessage
            // Reached only for a throwable that is not a ManagedSwitchApiException and not
            // unknown.
            apiEx == null ->
                "The payment could not be sent to Paylane Switch. Nothing was charged."
            apiEx.code == "GEOFENCE_VIOLATION" ->
                apiEx.userMessage +
                    " Open Diagnostics -> CBN PoS Geofence to request relocation if you moved."
            apiEx.code == "MOCK_LOCATION_BLOCKED" ->
                "Mock/fake GPS detected on this phone. Turn off Developer Mock Location apps under " +
                    "Android Settings to take card payments."
            apiEx.code == "GPS_LOCATION_REQUIRED" ->
                "Enable Device GPS and grant Fine Location permission (required by CBN geofencing directive)."
            // Both GPS quality codes share the same refresh guidance after the host message.
            apiEx.code == "GPS_FIX_STALE" || apiEx.code == "GPS_ACCURACY_TOO_LOW" ->
                apiEx.userMessage + " Tap Refresh GPS in Diagnostics and try again."
            apiEx.code == "TERMINAL_GEO_UNREGISTERED" ->
                "This terminal must be geo-pinned by Paylane Admin before live acceptance (CBN directive)."
            else -> apiEx.userMessage
        }
        val errorCode = when {
            transportUnknown -> ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING
            // 401 and 403 map to the same code, but only when the error is not uncertain. An
            // uncertain 401 stays OUTCOME_UNKNOWN_REVERSAL_PENDING.
            apiEx?.httpCode == 401 -> ErrorCode.TERMINAL_BLOCKED
            apiEx?.httpCode == 403 -> ErrorCode.TERMINAL_BLOCKED
            apiEx?.code == "DEVICE_NOT_BOUND" || apiEx?.code == "TERMINAL_NOT_READY" ->
                ErrorCode.TERMINAL_NOT_ACTIVATED
            else -> ErrorCode.GATEWAY_UNAVAILABLE
        }
        val receiptStatus = when {
            // An uncertain 504 shows "HTTP 504 · Outcome unknown". A null error has no HTTP code
            // and shows "OUTCOME UNKNOWN · Check switch".
            transportUnknown -> apiEx?.httpCode?.let { "HTTP $it · Outcome unknown" }
                ?: "OUTCOME UNKNOWN · Check switch"
            // An HTTP 500 with no code gives "HTTP 500 · SWITCH ERROR".
            apiEx?.httpCode != null ->
                "HTTP ${apiEx.httpCode} · ${apiEx.code ?: "SWITCH ERROR"}"
            // An API error without an HTTP code shows just its code. "HOST ERROR" is left for
            // other exception types.
            apiEx != null -> apiEx.code ?: "SWITCH ERROR"
            else -> "HOST ERROR"
        }
        val failedResult = TxnResult.Error(
            reference = reference,
            errorCode = errorCode,
        )
        // With no switch answer, the payload's RRN, STAN and masked PAN are the only identifiers
        // stored.
        val stored = runCatching {
            domain.recordTransactionResult(
                reference = reference,
                amountKobo = amountKobo,
                currencyCode = "566",
                txnType = "PURCHASE",
                recordedBy = cashier,
                terminalId = payload.terminalId,
                merchantId = payload.merchantId,
                result = failedResult,
                fallbackRrn = payload.rrn,
                fallbackStan = payload.stan,
                fallbackOutcomeUnknown = transportUnknown,
                maskedPan = payload.maskedPan,
                gatewayRoute = managedConnectorId,
            )
        }.getOrNull()
        // The ledger outcome and the receipt copy are independent here. failed reflects only
        // whether the write succeeded, and receiptDetail carries the classified message.
        return CradleSaleOutcome(
            cardResult = failedResult,
            recorded = RecordedSale(
                stored = stored,
                failed = (stored == null),
                // Only an unknown outcome carries a failure detail.
                failureDetail = (unknownMessage).takeIf { transportUnknown },
            ),
            receiptDetail = failureDetail,
            receiptStatus = receiptStatus,
            rrn = payload.rrn,
            stan = payload.stan,
            outcomeUnknown = transportUnknown,
        )
    }

}
