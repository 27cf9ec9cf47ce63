/*
 * Lists the on-device TMS profiles that can be prepared, each carrying a human-readable label for
 * display.
 */
package ng.com.gwabs.merchant.tms

/** Which on-device TMS profile is being prepared. */
enum class TmsProfileType(val label: String) {
    GWABS_MANAGED("Northwind Managed Switch"),
    OFFLINE_HEADLESS("Offline Headless Inspector"),
    CRADLE_STAGING("Cradle TMS (GetPaid Staging)"),
    TEASY_PARTNER("Teasy Partner API (up-proxy)");
}
