/*
 * Submits business profile and KYC fields off the main thread, then acts on the outcome only while
 * the wallet session generation still matches gen. Success sets a confirmation message and
 * refreshes bootstrap data with the same gen; an error shows the server's message.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient

private suspend fun SaleViewModel.runProfileUpdate(
    gen: Long,
    base: String,
    bearer: String,
    entityClass: String,
    accountModeRole: String,
    businessCategory: String,
    bvn: String,
    nin: String,
    cacNumber: String,
    tin: String,
    businessAddress: String,
    stateCode: String,
) {
    try {
        // Only the client call runs on Dispatchers.IO; the when branches resume on the caller's
        // context.
        when (val r = withContext(Dispatchers.IO) {
            MerchantCommerceClient.updateProfile(
                base, bearer, entityClass, accountModeRole, businessCategory, bvn, nin, cacNumber, tin,
                businessAddress, stateCode
            )
        }) {
            is CommerceApiResult.Ok -> {
                // A stale gen drops the result, e.g. gen 3 against current generation 4 returns
                // early.
                if (gen != walletSessionGeneration) return
                profileMessage = "Business profile & KYC details saved."
                refreshBootstrapInternal(base, bearer, gen)
            }
            is CommerceApiResult.Error -> {
                if (gen != walletSessionGeneration) return
                profileMessage = r.message
            }
        }
    } finally {
        // Only the still-current wallet session may clear the busy flag.
        if (gen == walletSessionGeneration) profileBusy = false
    }
}
