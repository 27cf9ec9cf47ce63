/*
 * Coded reasons why a transfer intent request failed, carried by TransferIntentResult.Error.
 */
package ng.com.gwabs.softpos.sdk

/** Coded transfer errors. */
enum class TransferErrorCode {
    PROVIDER_UNCONFIGURED,

    NOT_FOUND,

    REFUSED,

    UNAVAILABLE,

    INVALID_REQUEST,
}
