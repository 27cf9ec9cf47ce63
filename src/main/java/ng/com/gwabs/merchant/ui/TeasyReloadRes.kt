/*
 * Configures the teasyAdapter with tap-time terminal values and the stored partner secrets, and
 * wraps every outcome in a Result so callers never see an exception. Missing secrets become a
 * failure that asks for re-activation, and the secrets are wiped before the method returns.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.TmsPrepResult

internal class TeasyReloadRes(private val viewModel: SaleViewModel, private val tidAtTap: String, private val midAtTap: String?, private val apiKeyAtTap: String, private val pinRequiredAtTap: Boolean, private val mNameAtTap: String)
{
    fun reloadRes(): Result<TmsPrepResult> {
        return run reloadRes@{
            // If load returns null, the method returns a failure straight away and
            // configureAndInject is never called.
            val secrets = viewModel.teasySecrets.load()
                ?: return@reloadRes Result.failure(
                    IllegalStateException(
                        "Teasy partner secret is unavailable. " +
                                "Re-activate Teasy in Settings."
                    )
                )
            // The adapter gets its own copy of the partner secret, and tpkHex only when a PIN is
            // required; any Throwable it throws becomes Result.failure.
            val result = try {
                Result.success(
                    viewModel.tmsLab.teasyAdapter.configureAndInject(
                        tidAtTap,
                        midAtTap ?: "",
                        apiKeyAtTap,
                        secrets.partnerSecretUtf8.copyOf(),
                        if (pinRequiredAtTap) secrets.tpkHex else null,
                        mNameAtTap,
                        pinRequiredAtTap,
                    ),
                )
            } catch (t: Throwable) {
                Result.failure(t)
            } finally {
                // The finally block wipes the secrets after both success and failure.
                secrets.wipe()
            }
            result
        }
    }
}
