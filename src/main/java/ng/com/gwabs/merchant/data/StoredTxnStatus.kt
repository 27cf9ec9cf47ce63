/*
 * Enumerates the possible values of a stored transaction record's status field.
 */
package ng.com.gwabs.merchant.data

enum class StoredTxnStatus {
    APPROVED,

    DECLINED,

    PENDING_PAYMENT,

    PENDING_REVERSAL,

    VOID_PENDING,

    APPROVED_NOT_REVERSED,

    REVERSED,

    NOT_SENT,

    FAILED,

    OUTCOME_UNKNOWN,
}
