/*
 * Five outcomes a transaction can be reported with.
 */
package ng.com.gwabs.softpos.sdk

/** High-level transaction outcome. */
enum class ReportedTransactionStatus {
    APPROVED,
    DECLINED,
    TIMEOUT,
    REVERSED,
    ERROR
}
