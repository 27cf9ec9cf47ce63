/*
 * Authorizes a read card through authorizeManagedSale and guarantees a CradleSaleOutcome is always
 * returned. Any thrown failure becomes an outcome-unknown error rather than an exception, so
 * callers always get something to record.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.tms.GwabsManagedSwitchAdapter
import ng.com.gwabs.softpos.sdk.AccountType
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.TxnResult

internal suspend fun SaleViewModel.managedSaleOutcome(
    host: MerchantApp,
    adapter: GwabsManagedSwitchAdapter,
    reference: String,
    amount: Long,
    payload: EncryptedTransactionPayload,
    cashierSnapshot: CashierAccount,
    baseUrlAtTap: String,
    sessionTokenAtTap: String,
    accountType: AccountType,
    txMode: String,
): SaleViewModel.CradleSaleOutcome {
    return try {
        // The account type is passed by its enum name.
        authorizeManagedSale(
            host = host,
            adapter = adapter,
            reference = reference,
            amountKobo = amount,
            payload = payload,
            cashier = cashierSnapshot,
            baseUrl = baseUrlAtTap,
            sessionToken = sessionTokenAtTap,
            accountType = accountType.name,
            txMode = txMode,
        )
    } catch (_: Throwable) {
        // Catching Throwable also catches CancellationException, so cancelling this coroutine
        // produces this result too. The message quotes the payload RRN so staff can reconcile the
        // charge with the switch before tapping again.
        val detail = "Payment status unknown — do not retry. " +
            "Check with the bank/switch using RRN ${payload.rrn} before charging again."
        // With no switch response, rrn and stan come from the payload. The same warning text
        // serves as both the receipt detail and the outcome detail, and outcomeUnknown is set on
        // both the record and the outcome.
        SaleViewModel.CradleSaleOutcome(
            result = TxnResult.Error(reference, ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING),
            record = SaleViewModel.RecordedSale(null, true, detail),
            detail = detail,
            responseLabel = "OUTCOME UNKNOWN · Verify with switch",
            rrn = payload.rrn,
            stan = payload.stan,
            outcomeUnknown = true,
        )
    }
}
