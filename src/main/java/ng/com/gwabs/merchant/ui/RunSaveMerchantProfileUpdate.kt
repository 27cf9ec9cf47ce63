/*
 * Caches the updated profile's id, name and role, then renames the store in branding only when a
 * non-blank business name came back.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.RemoteMerchantProfile

internal suspend fun SaleViewModel.runSaveMerchantProfileUpdate(updated: RemoteMerchantProfile) {
    domain().cacheRemoteProfileOnly(updated.id, updated.fullName, updated.role)
    val b = domain().branding()
    if (updated.businessName.isNotBlank()) {
        domain().updateBranding(
            updated.id,
            b.copy(merchantDisplayName = updated.businessName),
        )
    }
}
