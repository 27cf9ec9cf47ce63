/*
 * Holds the error codes as a plain enum with no fields or methods, so each code is known only by
 * its name and its declaration order. Inserting or reordering entries changes their ordinal
 * values.
 */
package ng.com.gwabs.softpos.sdk

/** Error codes reported by the SDK. */
enum class ErrorCode {
    BUSY,
    NFC_UNAVAILABLE,
    NFC_DISABLED,
    DEVICE_NOT_TRUSTED,
    TERMINAL_NOT_ACTIVATED,
    CARD_NOT_SUPPORTED,
    CVM_NOT_POSSIBLE,
    PIN_REQUIRED,
    RISK_REFUSED,
    AMOUNT_OVER_CONTACTLESS_LIMIT,
    PIN_CANCELLED,
    TIMEOUT,
    ENCRYPTION_UNAVAILABLE,
    GATEWAY_UNAVAILABLE,
    GATEWAY_REFUSED,
    OUTCOME_UNKNOWN_REVERSAL_PENDING,
    CANCELLED,
    INTERNAL,
    SIGNATURE_NOT_SUPPORTED,
    ODA_FAILED,
    CARD_DECLINED_OFFLINE,
    TRY_ANOTHER_INTERFACE,
    TERMINAL_BLOCKED,
    UNKNOWN,
    NETWORK,
    NOT_ACTIVATED,
    OPERATION_UNAVAILABLE,
}
