/*
 * One setup step: its key, title, completion flag and detail text.
 */
package ng.com.gwabs.merchant.tms

data class SetupStepItem(
    val stepKey: String,
    val title: String,
    val completed: Boolean,
    val detail: String
)
