/*
 * Immutable record of a response code, its title, message and approval flag.
 */
package ng.com.gwabs.merchant.tms

data class ResponseInfo(
    val code: String,
    val title: String,
    val message: String,
    val isApproved: Boolean
)
