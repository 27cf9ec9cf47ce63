/*
 * Activates the terminal against the Teasy partner switch for the sale screen. It first checks the
 * actor's permission. Then, under a mutex and on the IO dispatcher, it echoes the host, injects
 * keys through the adapter and saves the secrets. On success it copies the drafts into preferences
 * and view-model state, marks the key exchange ready and refreshes. On failure it only sets an
 * activation error. The secret buffer is zeroed and the busy flag cleared on every exit path.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.tms.TeasyApiException
import ng.com.gwabs.merchant.tms.TmsProfileType
import ng.com.gwabs.softpos.sdk.SoftPosEngine

/** Coroutine body for [SaleViewModel.activateWithTeasy]; empties [secretBytesToUse] and clears the busy flag in `finally`. */
internal suspend fun SaleViewModel.activateWithTeasyBody(
    actor: CashierAccount?,
    secretBytesToUse: ByteArray,
    baseUrlDraft: String,
    apiKeyDraft: String,
    tidDraft: String,
    midDraft: String,
    pinRequiredDraft: Boolean,
    tpkToUse: String?,
    mNameDraft: String,
) { try {
        // A null actor skips the role check entirely.
        if (actor != null) {
            val allowed = withContext(Dispatchers.IO) {
                domain().canManageTerminal(actor.id)
            }
            if (!allowed) {
                activationError = "Administrator role required to change terminal activation."
                activationStatusMessage = null
                return
            }
        }
        // Only one key exchange at a time.
        keyExchangeMutex.withLock {
            // runCatching turns any failure from echo, inject or save into one Result, which the
            // code checks after leaving the IO context.
            val outcome = withContext(Dispatchers.IO) {
                runCatching {
                    val echoNote = try {
                        tmsLab.teasyAdapter.echo(
                            baseUrlDraft,
                            apiKeyDraft,
                            secretBytesToUse,
                        )
                        "Switch verified via /partner/api/echo"
                    } catch (e: TeasyApiException) {
                        // A 404 means the host lacks the echo endpoint, so activation continues
                        // with a note; any other API error aborts the whole block.
                        if (e.httpCode == 404) {
                            "Activated (/partner/api/echo not enabled on host)"
                        } else {
                            throw e
                        }
                    }
                    // The inject call gets its own copy, so whatever it does with that array, the
                    // original bytes stay intact for teasySecrets.save below.
                    val secretCopyForInject = secretBytesToUse.copyOf()
                    val prep = tmsLab.teasyAdapter.configureAndInject(
                        terminalId = tidDraft,
                        merchantId = midDraft,
                        apiKey = apiKeyDraft,
                        partnerSecretUtf8 = secretCopyForInject,
                        tpkHex = if (pinRequiredDraft) tpkToUse else null,
                        merchantName = mNameDraft,
                        alwaysRequirePin = pinRequiredDraft,
                    )
                    // Persist secrets only after a successful inject.
                    teasySecrets.save(secretBytesToUse, tpkToUse)
                    prep to echoNote
                }
            }
            // Engine status is refreshed whether activation succeeded or failed.
            tmsLab.headlessStatus = SoftPosEngine.status()
            val err = outcome.exceptionOrNull()
            if (err != null) {
                // The message falls back in order: the TeasyApiException's userMessage, then a
                // non-blank exception message, then fixed text. For example, an exception with a
                // blank message shows "Teasy activation failed".
                activationError = (err as? TeasyApiException)?.userMessage
                    ?: err.message?.takeIf { it.isNotBlank() }
                    ?: "Teasy activation failed"
                activationStatusMessage = null
                return
            }
            val (prep, echoNote) = outcome.getOrThrow()
            tmsLab.prepResult = prep
            tmsLab.prepOrigin = null
            tmsLab.updateProfile(TmsProfileType.TEASY_PARTNER, true)
            preferences.activeProcessor = "TEASY"
            // Switching the processor to Teasy clears both cradle flags.
            preferences.cradleActivated = false
            preferences.cradleManuallyDeactivated = false
            preferences.teasyBaseUrl = baseUrlDraft
            preferences.teasyApiKey = apiKeyDraft
            preferences.teasyTerminalId = tidDraft
            preferences.teasyMerchantId = midDraft
            preferences.teasyMerchantName = mNameDraft
            preferences.teasyRequirePin = pinRequiredDraft
            activeProcessor = ActiveProcessor.TEASY
            teasyBaseUrl = baseUrlDraft
            teasyApiKey = apiKeyDraft
            teasyTerminalId = tidDraft
            teasyMerchantName = mNameDraft
            teasyRequirePin = pinRequiredDraft
            // Drafts are emptied because the secret is now stored. hasStoredTeasyTpk is true only
            // when a non-blank TPK was supplied.
            teasySecretDraft = ""
            teasyTpkHexDraft = ""
            hasStoredTeasySecret = true
            hasStoredTeasyTpk = !tpkToUse.isNullOrBlank()
            keyExchangeState = KeyExchangeState.READY
            keyExchangeMessage = "Teasy Ready · TID $tidDraft ($echoNote)"
            activationStatusMessage =
                "Activated Teasy TID $tidDraft · $echoNote"
            showActivationScreen = false
            statusBanner = "Teasy active: TID $tidDraft"
            refreshFromStore()
            sendHeartbeatAsync()
        }
    } finally {
        // This also runs after the permission early return, so the caller's buffer is zeroed in
        // every case.
        secretBytesToUse.fill(0)
        activationBusy = false
    }
}
