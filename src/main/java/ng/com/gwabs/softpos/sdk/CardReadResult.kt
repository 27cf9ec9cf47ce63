/*
 * The end of a headless card read: the sealed payload for the partner, or an error with the
 * caller's reference, its category and an optional detail safe to show.
 */
package ng.com.gwabs.softpos.sdk

sealed interface CardReadResult {
    data class Success(val payload: EncryptedTransactionPayload) : CardReadResult

    data class Error(
        val reference: String,
        val code: ErrorCode,
        val detail: String? = null,
    ) : CardReadResult
}
