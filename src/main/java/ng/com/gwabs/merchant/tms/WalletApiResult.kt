/*
 * Sealed result: Ok wraps data of type T, and Error carries failure details.
 */
package ng.com.gwabs.merchant.tms

sealed interface WalletApiResult<out T> {
    data class Ok<T>(val data: T) : WalletApiResult<T>
    /**
     * Error extends WalletApiResult<Nothing>, and because T is declared out, one Error fits any
     * WalletApiResult<T>.
     */
    data class Error(
        val message: String,
        val code: Int = 0,
        val timedOut: Boolean = false,
        val reason: String? = null,
    ) : WalletApiResult<Nothing>
}
