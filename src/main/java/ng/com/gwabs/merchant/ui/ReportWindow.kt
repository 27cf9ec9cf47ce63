/*
 * Pairs start and end Long bounds with an optional cashier id, null by default.
 */
package ng.com.gwabs.merchant.ui

internal data class ReportWindow(val start: Long, val end: Long, val cashierId: String? = null)
