/*
 * Enumerates the kinds of card transaction a caller can request.
 */
package ng.com.gwabs.softpos.sdk

/**
 * What kind of card transaction is requested.
 */
public enum class TxnType {
    PURCHASE,
    REFUND,
    PRE_AUTH,
    PRE_AUTH_COMPLETION,
    BALANCE_INQUIRY,
}
