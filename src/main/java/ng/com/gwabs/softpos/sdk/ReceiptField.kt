/*
 * Enumerates identifiers for individual receipt fields, from DATE through EXTRA_LINES.
 */
package ng.com.gwabs.softpos.sdk

enum class ReceiptField {
    DATE,
    TID,
    MID,
    TYPE,
    SCHEME,
    MASKED_PAN,
    AID,
    CVM,
    RRN,
    STAN,
    AUTH_CODE,
    RESPONSE_CODE,
    REFERENCE,
    EXTRA_LINES,
}
