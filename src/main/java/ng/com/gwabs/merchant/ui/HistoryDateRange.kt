/*
 * Date windows for the history view, each with a display label and an optional day count.
 */
package ng.com.gwabs.merchant.ui

enum class HistoryDateRange(val label: String, val days: Int?) {
    /**
     * A null day count means no fixed window, as with ALL and CUSTOM.
     */
    ALL("All Time", null),
    TODAY("Today", 1),
    LAST_7_DAYS("7 Days", 7),
    LAST_30_DAYS("30 Days", 30),
    LAST_90_DAYS("90 Days", 90),
    CUSTOM("Custom", null)
}
