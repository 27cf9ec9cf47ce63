/*
 * Passes a branding change, tagged with the acting cashier's id, to the domain layer's
 * updateBranding.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.TenantBranding

internal fun SaleViewModel.updateBrandingRequest(actor: CashierAccount, updated: TenantBranding): Result<TenantBranding> {
    return domain().updateBranding(actor.id, updated)
}
