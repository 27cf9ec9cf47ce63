/*
 * Thirteen states spanning approval, decline, reversal progress, pending, lookup, cancellation,
 * expiry and failure.
 */
package ng.com.gwabs.softpos.sdk

/** Generic rail-neutral state of a payment operation. */
enum class PaymentOperationState {
  APPROVED,
  DECLINED,
  REFUSED,
  REVERSED,
  PENDING_REVERSAL,
  PENDING,
  NOT_FOUND,
  NOT_SENT,
  APPROVED_NOT_REVERSED,
  CANCELLED,
  EXPIRED,
  FAILED,
  UNAVAILABLE,
}
