/*
 * Carries one storefront profile together with its product and payment-link lists.
 */
package ng.com.gwabs.merchant.tms

data class StorefrontBundle(
    val store: StorefrontProfileItem,
    val products: List<StoreProductItem>,
    val links: List<PaymentLinkItem>,
)
