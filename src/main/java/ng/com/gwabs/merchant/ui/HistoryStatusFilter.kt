/*
 * Status filter choices for history, each carrying the text shown to the user.
 */
package ng.com.gwabs.merchant.ui

enum class HistoryStatusFilter(val label: String) {
    ALL("All Status"),
    SUCCESS("Success"),
    PENDING("Pending"),
    FAILED("Failed")
}
