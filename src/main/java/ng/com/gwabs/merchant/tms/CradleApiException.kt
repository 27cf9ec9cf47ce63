/*
 * Runtime exception that carries HTTP and API error details, an error category and a user-facing
 * message.
 */
package ng.com.gwabs.merchant.tms

/**
 * The user message also becomes the exception's message; the HTTP code, API code and server
 * message may be null.
 */
class CradleApiException(
    val httpCode: Int?,
    val apiErrorCode: String?,
    val serverMessage: String?,
    val category: CradleErrorCategory,
    val userMessage: String,
    cause: Throwable? = null,
) : RuntimeException(userMessage, cause)
