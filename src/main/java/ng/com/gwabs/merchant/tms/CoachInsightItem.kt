/*
 * Immutable record for one coaching insight, its recommended action and metric badge.
 */
package ng.com.gwabs.merchant.tms

data class CoachInsightItem(
    val id: String,
    val headline: String,
    val detail: String,
    val recommendedAction: String,
    val metricBadge: String,
)
