/*
 * Sealed result type: Ok wraps the returned data, and Error holds a numeric code, reason and
 * message.
 */
package ng.com.gwabs.merchant.tms

sealed interface CommerceApiResult<out T> {
    data class Ok<T>(val data: T) : CommerceApiResult<T>
    /**
     * Because Error extends CommerceApiResult<Nothing> and T is declared out, one Error value fits
     * any result type.
     */
    data class Error(val code: Int, val reason: String, val message: String) : CommerceApiResult<Nothing>
}
