/*
 * An unchecked exception whose message is userMessage, while httpCode and code may be null.
 */
package ng.com.gwabs.merchant.tms

class ManagedSwitchApiException(
    val httpCode: Int?,
    val code: String?,
    val userMessage: String,
    val uncertain: Boolean = false,
) : RuntimeException(userMessage)
