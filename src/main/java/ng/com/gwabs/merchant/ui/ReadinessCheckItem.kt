/*
 * Holds one readiness check's title, detail, pass result and criticality.
 */
package ng.com.gwabs.merchant.ui

data class ReadinessCheckItem(
    val title: String,
    val detail: String,
    val passed: Boolean,
    val critical: Boolean,
)
