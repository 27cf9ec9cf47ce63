/*
 * Works out which payment processor is active and derives the terminal id, merchant id and a
 * one-line status text from stored preferences and the SDK status. It then bundles these with
 * several domain-service reads into one StoreSnapshot. Pending reversals are read from the SDK
 * once and used both to sync the domain service and to fill batchAttempts, so the two always
 * describe the same list.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.LedgerFilter
import ng.com.gwabs.softpos.sdk.SoftPos

/**
 * Assembles the full [SaleViewModel.StoreSnapshot] in one batched read.
 */
internal suspend fun buildStoreSnapshot(
    model: SaleViewModel,
    operatorId: String?,
): SaleViewModel.StoreSnapshot {
    val svc = model.domain()
    val pending = SoftPos.pendingReversals()
    svc.syncPendingReversals(pending)
    val status = SoftPos.status()
    val proc = model.preferences.activeProcessor
    // The three flags compare against distinct literals, so at most one is true; a null or unknown
    // processor leaves all false, and every value then comes from the SDK status alone.
    val managedActive = proc == "GWABS_MANAGED"
    val cradleActive = proc == "CRADLE"
    val teasyActive = proc == "TEASY"
    // Prefer the active processor's stored terminal id, falling back to the SDK status.
    val activeTerminalId = if (managedActive) {
        // For example, with GWABS_MANAGED active and no stored internal TID, the SDK's terminalId
        // is used.
        model.preferences.managedInternalTid ?: status.terminalId
    } else if (cradleActive) {
        model.preferences.cradleTerminalId ?: status.terminalId
    } else if (teasyActive) {
        model.preferences.teasyTerminalId ?: status.terminalId
    } else {
        status.terminalId
    }
    // Same for the merchant id: an explicitly stored MID wins when present.
    val activeMerchantId = if (managedActive) {
        model.preferences.managedMerchantId ?: status.merchantId
    } else if (cradleActive) {
        model.preferences.cradleMerchantId ?: status.merchantId
    } else if (teasyActive) {
        model.preferences.teasyMerchantId ?: status.merchantId
    } else {
        status.merchantId
    }
    // Teasy's PIN text follows the stored teasyRequirePin setting.
    val statusLine = if (managedActive) {
        "TID ${activeTerminalId ?: "—"} · ${model.managedConnectorLabel()} · Online PIN"
    } else if (cradleActive) {
        "TID ${activeTerminalId ?: "—"} · Cradle · Online PIN"
    } else if (teasyActive) {
        val pin = if (model.preferences.teasyRequirePin) "Online PIN" else "Below-CVM / CDCVM"
        "TID ${activeTerminalId ?: "—"} · Teasy · $pin"
    } else if (status.activated) {
        "TID ${status.terminalId} · ${if (status.alwaysPin) "Online PIN" else "PIN above limit"}"
    } else if (status.parametersVersion != null) {
        "Sandbox defaults (not activated)"
    } else {
        "Terminal not activated"
    }
    // processorActivated counts Cradle and Teasy as activated whatever the SDK reports, while the
    // managed processor still depends on status.activated.
    return SaleViewModel.StoreSnapshot(
        needsSetup = svc.needsInitialAdminSetup(),
        cashiers = svc.listCashiers(),
        branding = svc.branding(),
        reconciliationAlert = svc.reconciliationAlertRequired(),
        staleReversals = svc.stalePendingReversals(),
        transactions = if (operatorId != null) {
            // The ledger is filtered to the resolved TID and MID, so switching processor changes
            // which entries appear.
            svc.ledger(operatorId, LedgerFilter(terminalId = activeTerminalId, merchantId = activeMerchantId))
        } else {
            // Without an operator id the ledger is left empty and no ledger read is made.
            emptyList()
        },
        merchantId = activeMerchantId,
        attempts = pending.associateTo(mutableMapOf()) { it.reference to it.attempts },
        terminalLine = statusLine,
        terminalActivated = status.activated || cradleActive || teasyActive,
        diagnosticTerminal = TerminalReadiness(
            initialized = status.initialized,
            trusted = status.deviceTrusted,
            terminalId = activeTerminalId,
            lastRefusal = status.lastTicketRefusal,
            parametersVersion = status.parametersVersion,
            capkVersion = status.capkVersion,
            capkExpiry = status.capkEarliestExpiry,
            aids = status.aidProfiles,
        ),
    )
}
