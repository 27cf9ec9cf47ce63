/*
 * Passes a terminal status result to the domain layer under the transaction's reference, copying
 * status, response code, auth code, leg and reversal flag.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.tms.TeasyStatusResult

internal suspend fun SaleViewModel.UpdatedTeasyTransaction(
    tx: StoredTransaction,
    st: TeasyStatusResult,
) = domain().applyTeasyStatusResult(
    reference = tx.reference,
    status = st.status,
    responseCode = st.responseCode,
    authCode = st.authCode,
    switchLeg = st.leg,
    reversed = st.reversed,
)
