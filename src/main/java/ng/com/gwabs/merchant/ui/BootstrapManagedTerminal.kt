/*
 * Runs the managed adapter's bootstrap-and-inject with the session token. Any exception, including
 * cancellation, comes back as a failed Result rather than being thrown.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.ManagedTerminalBootstrapResult

//Managed terminal bootstrap wrapped in a [Result].
internal suspend fun SaleViewModel.bootstrapManagedTerminal(
    normalizedManagerUrl: String,
    token: String
): Result<ManagedTerminalBootstrapResult> = runCatching {
    tmsLab.managedAdapter.bootstrapAndInject(
        baseUrl = normalizedManagerUrl,
        sessionToken = token
    )
}
