/*
 * Fixed analytics ranges, each pairing a display label with a day count. TODAY counts as a one-day
 * window.
 */
package ng.com.gwabs.merchant.ui

/** Date-range filter for analytics; null [windowDays] means all time. */
enum class AnalyticsPeriod(val label: String, val windowDays: Int?) {
    TODAY("Today", 1),
    WEEK("7 Days", 7),
    MONTH("30 Days", 30),
    QUARTER("90 Days", 90),
    ALL("All Time", null),
}
