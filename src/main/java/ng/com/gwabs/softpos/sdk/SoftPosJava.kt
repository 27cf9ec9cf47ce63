/*
 * Exposes the SDK to Java callers as static methods that mostly forward straight to SoftPos, and
 * turns its sealed transaction events and results into strings and a flat result object.
 * Transaction starts go through dispatchFlat, which wraps the caller's FlatTxnListener in a
 * TxnListener. Each TxnEvent reaches the caller as a progress string, and each TxnResult is
 * converted by flatten into a FlatTxnResult before delivery. JSON conversion is handed to
 * PartnerJson, and nothing here keeps state of its own.
 */
package ng.com.gwabs.softpos.sdk

import android.app.Activity
import android.content.Context

object SoftPosJava {
    @JvmStatic fun requestToJson(request: TxnRequest): String = PartnerJson.request(request)
    @JvmStatic fun resultToJson(result: FlatTxnResult): String = PartnerJson.result(result)

    @JvmStatic fun initialize(context: Context, config: SoftPosConfig) = SoftPos.initialize(context, config)

    // Java-friendly convenience initializer; every other SoftPosConfig field keeps its default.
    @JvmStatic fun initialize(
        context: Context,
        tenantId: String,
        environment: Environment,
        gatewayBaseUrl: String,
        certificatePins: List<String>,
        tmsKeyPins: List<String>,
        expectedApkSignatureSha256Hex: Set<String>,
        playIntegrityProjectNumber: Long,
    ) = initialize(
        context,
        SoftPosConfig(
            tenantId = tenantId,
            environment = environment,
            gatewayBaseUrl = gatewayBaseUrl,
            certificatePins = certificatePins,
            playIntegrityProjectNumber = playIntegrityProjectNumber,
            tmsKeyPins = tmsKeyPins,
            expectedApkSignatureSha256Hex = expectedApkSignatureSha256Hex,
        ),
    )

    @JvmStatic fun status(): TerminalStatus = SoftPos.status()
    @JvmStatic fun checkDiagnostics(listener: DiagnosticsEchoListener) =
        SoftPos.checkDiagnostics(listener)

    @JvmStatic
    fun queryTransactionStatus(
        id: String,
        rail: PaymentRail,
        listener: OperationStatusListener,
    ) = SoftPos.queryTransactionStatus(id, rail, listener)

    @JvmStatic
    fun startTransferPayment(
        request: TxnRequest,
        requestId: String,
        listener: TransferIntentListener,
    ) = SoftPos.startTransferPayment(request, requestId, listener)

    @JvmStatic fun queryTransferStatus(intentId: String, listener: TransferIntentListener) =
        SoftPos.queryTransferStatus(intentId, listener)

    @JvmStatic fun cancel() = SoftPos.cancel()
    @JvmStatic @JvmOverloads
    fun shutdown(listener: ShutdownListener? = null) = SoftPos.shutdown(listener)

    /**
     * Builds a TxnRequest from only the amount and reference, so any other TxnRequest fields take
     * their defaults; for example, amountMinor 150000 with reference "INV-1" goes on to the
     * request overload below.
     */
    @JvmStatic fun startTransaction(
        activity: Activity, amountMinor: Long, reference: String, listener: FlatTxnListener,
    ) = startTransaction(
        activity,
        TxnRequest(amountMinor, reference),
        listener,
    )

    /**
     * SoftPos gets the caller's request unchanged plus the adapted listener, so progress and
     * results come back through the FlatTxnListener.
     */
    @JvmStatic fun startTransaction(activity: Activity, request: TxnRequest, listener: FlatTxnListener) =
        dispatchFlat(request, listener) { original, adapted ->
            SoftPos.startTransaction(activity, original, adapted)
        }

    // Wraps a flat listener in a TxnListener that reports progress and results as flat values.
    internal fun dispatchFlat(
        request: TxnRequest,
        listener: FlatTxnListener,
        start: (TxnRequest, TxnListener) -> Unit,
    ) = start(request, object : TxnListener {
        // The when has no else branch, so adding a TxnEvent case stops compilation until it is
        // mapped to a progress string here.
        override fun onEvent(event: TxnEvent) = listener.onProgress(
            when (event) {
                TxnEvent.PresentCard -> "PRESENT_CARD"
                TxnEvent.PresentCardAgain -> "PRESENT_CARD_AGAIN"
                TxnEvent.Reading -> "READING"
                TxnEvent.RemoveCard -> "REMOVE_CARD"
                TxnEvent.EnterPin -> "ENTER_PIN"
                TxnEvent.Processing -> "PROCESSING"
            },
        )

        override fun onResult(result: TxnResult) = listener.onResult(flatten(result))
    })

    /**
     * Folds the three TxnResult subtypes into one shape: status becomes a fixed string, and fields
     * that only one subtype carries are null for the others. For a Declined, maskedPan and
     * responseCode are set while authCode, rrn, stan and errorCode are null. An Error has no
     * maskedPan, and its errorCode is the name of its code. Shared fields such as scheme, aid and
     * switchLeg are copied for every outcome.
     */
    internal fun flatten(result: TxnResult) = FlatTxnResult(
        status = when (result) {
            is TxnResult.Approved -> "APPROVED"
            is TxnResult.Declined -> "DECLINED"
            is TxnResult.Error -> "ERROR"
        },
        reference = result.reference,
        requestId = when (result) {
            is TxnResult.Approved -> result.requestId
            is TxnResult.Declined -> result.requestId
            is TxnResult.Error -> result.requestId
        },
        maskedPan = when (result) {
            is TxnResult.Approved -> result.maskedPan
            is TxnResult.Declined -> result.maskedPan
            is TxnResult.Error -> null
        },
        authCode = (result as? TxnResult.Approved)?.authCode,
        rrn = (result as? TxnResult.Approved)?.rrn,
        stan = (result as? TxnResult.Approved)?.stan,
        responseCode = (result as? TxnResult.Declined)?.responseCode,
        errorCode = (result as? TxnResult.Error)?.code?.name,
        scheme = result.scheme,
        aid = result.aid,
        cvmUsed = result.cvmUsed,
        applicationLabel = result.applicationLabel,
        issuerCountryCode = result.issuerCountryCode,
        timestampEpochSeconds = result.timestampEpochSeconds,
        switchLeg = result.switchLeg,
    )
}
