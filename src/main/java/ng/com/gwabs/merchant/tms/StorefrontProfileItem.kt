/*
 * Holds a storefront's identity, contact and social handles, and branding as plain strings, with
 * defaults for the optional styling fields.
 */
package ng.com.gwabs.merchant.tms

data class StorefrontProfileItem(
    val partnerId: String,
    val slug: String,
    val businessName: String,
    val tagline: String,
    val description: String,
    val category: String,
    val whatsappNumber: String,
    val instagramHandle: String,
    val tiktokHandle: String,
    val facebookHandle: String,
    val xHandle: String,
    val brandPrimaryHex: String = "#1D4ED8",
    val brandAccentHex: String = "#059669",
    val businessAddress: String = "",
    val feeBearer: String = "INHERIT",
    val active: Boolean,
)
