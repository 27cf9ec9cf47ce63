/*
 * Lists the ERROR reasons reported as NOT_SENT: three fixed codes or any SWITCH_REJECTED_ prefix.
 * A null reason gives false.
 */
@file:JvmName("PaymentOperationsKt")

package ng.com.gwabs.softpos.sdk.internal.gateway

internal fun isNotSentStatusReason(reason: String?): Boolean =
    reason == "SWITCH_UNAVAILABLE" ||
        reason == "SWITCH_BUSY" ||
        reason == "MAPPING_ERROR" ||
        reason?.startsWith("SWITCH_REJECTED_") == true
