/*
 * Loads the Teasy partner secret from the Keystore, optionally checks the server with an echo
 * call, then configures the Teasy adapter and injects keys, returning a Result instead of
 * throwing. The PIN key is passed only when PIN support is requested. Once loading succeeds, the
 * loaded secrets are wiped on every path.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.TeasyApiException
import ng.com.gwabs.merchant.tms.TmsPrepResult

internal fun SaleViewModel.ensureTeasyKeysLoadedRes(
    verifyEcho: Boolean,
    baseUrlSnapshot: String,
    apiKeySnapshot: String,
    tidSnapshot: String,
    midSnapshot: String,
    pinSnapshot: Boolean,
    mNameSnapshot: String,
): Result<TmsPrepResult> {
    // Fails before any network call when nothing is stored, and in that case there is nothing to
    // wipe.
    val loaded = teasySecrets.load()
        ?: return Result.failure(
            IllegalStateException(
                "Teasy partner secret missing from Keystore — open Activation",
            ),
        )
    return try {
        if (verifyEcho) {
            try {
                tmsLab.teasyAdapter.echo(
                    baseUrlSnapshot,
                    apiKeySnapshot,
                    loaded.partnerSecretUtf8,
                )
            } catch (ex: TeasyApiException) {
                // A missing echo endpoint (404) is tolerated.
                if (ex.httpCode != 404) throw ex
            }
        }
        Result.success(
            tmsLab.teasyAdapter.configureAndInject(
                tidSnapshot,
                midSnapshot,
                apiKeySnapshot,
                loaded.partnerSecretUtf8.copyOf(),
                if (pinSnapshot) loaded.tpkHex else null,
                mNameSnapshot,
                pinSnapshot,
            ),
        )
    } catch (ex: Throwable) {
        // Any throwable, including a non-404 echo error, is turned into a failure Result.
        Result.failure(ex)
    } finally {
        loaded.wipe()
    }
}
