/*
 * Features a license can enable, as reported in LicenseStatus.enabledFeatures.
 */
package ng.com.gwabs.softpos.sdk

enum class LicensedFeature {
    VISA,
    MASTERCARD,
    VERVE,
    AFRIGO,
    BLUETOOTH_PRINTER,
    CUSTOM_BRANDING,
}
