/*
 * Sends an encrypted card payload to the managed adapter as a balance enquiry. Any exception
 * thrown by the call is wrapped in the returned Result instead of propagating.
 */
package ng.com.gwabs.merchant.ui

import kotlin.Pair
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.tms.CapturedGeoFix
import ng.com.gwabs.merchant.tms.ManagedCardAuthResult
import ng.com.gwabs.softpos.sdk.AccountType
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.TerminalStatus

internal suspend fun authorizeBalance(
    model: SaleViewModel,
    baseUrlAtTap: String,
    sessionTokenAtTap: String,
    payload: EncryptedTransactionPayload,
    accountAtTap: AccountType,
    verifiedContext: Pair<CashierAccount, TerminalStatus>,
    geoFix: CapturedGeoFix?,
): Result<ManagedCardAuthResult> =
    runCatching {
        // The base URL and token are the values captured at tap time, not read again from the
        // model. The cashier id and display name come from the first element of the verified pair,
        // and the account type is sent as its enum name.
        model.tmsLab.managedAdapter.authorize(
            baseUrl = baseUrlAtTap,
            sessionToken = sessionTokenAtTap,
            payload = payload,
            accountType = accountAtTap.name,
            operatorId = verifiedContext.first.id,
            operatorName = verifiedContext.first.name,
            location = geoFix,
            transactionType = "BALANCE_ENQUIRY",
        )
    }
