package ng.com.gwabs.merchant.tms

/**
 * A classified failure from the Teasy HTTP API. [userMessage] is also used as the exception
 * message.
 */
class TeasyApiException(
    val httpCode: Int?,
    val apiErrorCode: String?,
    val serverMessage: String?,
    val category: TeasyErrorCategory,
    val userMessage: String,
    /** Seconds to wait before retrying, when known. */
    val retryAfterSeconds: Int? = null,
    cause: Throwable? = null,
) : RuntimeException(userMessage, cause)
