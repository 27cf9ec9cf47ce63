/*
 * Caches a remotely signed-in merchant profile in the local domain, and may rename the app's
 * branding to the profile's business name.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.tms.RemoteMerchantProfile

internal suspend fun SaleViewModel.completeRemoteLoginCached(
    password: CharArray?,
    acc: RemoteMerchantProfile,
): CashierAccount {
    val domain = domain()
    // The domain receives a copy, which is zeroed straight after caching, while the caller's array
    // is left untouched.
    val passwordCopy = password?.copyOf()
    // Without a usable password only the profile is cached.
    val account = if (passwordCopy != null && passwordCopy.isNotEmpty()) {
        try {
            domain.cacheRemoteAccount(acc.id, acc.fullName, acc.role, passwordCopy)
        } finally {
            passwordCopy.fill('\u0000')
        }
    } else {
        domain.cacheRemoteProfileOnly(acc.id, acc.fullName, acc.role)
    }

    // Replace the default merchant display name with the remote profile's businessName.
    val currentBrand = domain.branding()
    // The rename happens only while the display name is still the literal default and the business
    // name isn't blank, so a name already changed is never overwritten.
    if (acc.businessName.isNotBlank() && currentBrand.merchantDisplayName == "Acme Merchant") {
        domain.updateBranding(acc.id, currentBrand.copy(merchantDisplayName = acc.businessName))
    }
    return account
}
