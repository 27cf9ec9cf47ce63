/*
 * Caches the account from an Updated credentials result locally; newCopy must be non-null, or the
 * call throws.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.tms.RemoteCredentialsResult

internal fun SaleViewModel.cacheUpdatedAccount(res: RemoteCredentialsResult.Updated, newCopy: CharArray?): CashierAccount =
    domain().cacheRemoteAccount(res.account.id, res.account.fullName, res.account.role, newCopy!!)
